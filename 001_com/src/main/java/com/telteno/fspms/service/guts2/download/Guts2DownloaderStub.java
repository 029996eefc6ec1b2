/*
 * Guts2Downloader active only under IsolatedModeCondition; it downloads nothing and answers from
 * files already in the local updates storage. The latest versions are the ones stored locally. A
 * header, full archive or diff is returned only if its file exists in the version folder.
 * Otherwise the stub throws the exceptions DownloadUpdatesService reacts to: NotFoundException for
 * headers and archives, and ResourceNotReadyException or UpdateVersionExpiredException for diffs.
 */
package com.telteno.fspms.service.guts2.download;

import com.telteno.common.guts2.download.Guts2Downloader;
import com.telteno.common.guts2.download.IsolatedModeCondition;
import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.exception.UpdateVersionExpiredException;
import com.telteno.common.guts2.updates.Guts2Diffs;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2Update;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.NotFoundException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Conditional(IsolatedModeCondition.class)
@Service
public class Guts2DownloaderStub
    implements Guts2Downloader {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final Guts2UpdatesStorage updatesStorage;

    public Guts2DownloaderStub(final Guts2UpdatesStorage updatesStorage) {
        this.updatesStorage = updatesStorage;
    }

    @Override
    public Collection<UpdateVersion> refreshLatestVersions() {
        try {
            return updatesStorage.getLatestLocalVersions();

        } catch (IOException e) {
            logger.error("Cannot fetch locally stored updates", e);
            // An empty set means the refresh finds no versions and announces nothing new.
            return Collections.emptySet();
        }
    }

    public Optional<Path> downloadUpdateHeader(final UpdateVersion version) {
        Objects.requireNonNull(version);
        final Path headerPath = Guts2Update.headerPath(
            updatesStorage.getUpdateFolder(version));

        // !notExists differs from exists when existence cannot be determined; in that case the
        // header path is still returned.
        if (!Files.notExists(headerPath)) {
            return Optional.of(headerPath);

        } else {
            throw new NotFoundException("Requested resource is not found");
        }
    }

    public Optional<Path> downloadUpdateArchive(final UpdateVersion version) {
        Objects.requireNonNull(version);
        final Path versionFolder = updatesStorage.getUpdateFolder(version);
        final Guts2FullUpdate update = new Guts2FullUpdate(versionFolder);

        if (Files.notExists(update.getArchivePath())) {
            throw new NotFoundException(String.format(
                "Requested archive for \"%s\" version \"%d\" is not found",
                version.getName(),
                version.getVersion()));
        }
        // The filter empties the result only if the archive disappeared after the check above.
        return Optional.of(update.getArchivePath()).filter(Files::exists);
    }

    public Optional<Path> downloadDiff(final UpdateVersion version,
                                       final UpdateVersion previous) {
        Objects.requireNonNull(version);
        Objects.requireNonNull(previous);

        // A diff must go forward: a target equal to or older than the base throws
        // ResourceNotReadyException, which DownloadUpdatesService logs at info level.
        if (version.getVersion() <= previous.getVersion()) {
            throw ResourceNotReadyException.downloadDiffNotReady(version, previous);
        }

        final Path versionFolder = updatesStorage.getUpdateFolder(version);
        final Guts2Diffs diff = new Guts2Diffs(versionFolder, previous);

        if (Files.notExists(diff.getArchivePath())) {
            // A missing diff file is reported as an expired base version, so
            // DownloadUpdatesService marks the base missing and falls back to
            // downloadLatestIgnoreMissing.
            throw new UpdateVersionExpiredException(version, previous);
        }
        return Optional.of(diff.getArchivePath());
    }

}
