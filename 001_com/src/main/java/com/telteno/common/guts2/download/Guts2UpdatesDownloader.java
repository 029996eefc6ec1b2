/*
 * Implements the downloader by resolving each version's folder through the storage and handing the
 * network work to the update source. Every IOException becomes an UncheckedIOException whose
 * message names what failed. Headers go straight to the header.json path of the folder. Full
 * archives and diffs first ask the source for a download option, then fetch that archive to the
 * path chosen by a Guts2FullUpdate or Guts2Diffs for the same folder. Successful calls return a
 * present Optional; failures surface as exceptions.
 */
package com.telteno.common.guts2.download;

import com.telteno.common.guts2.updates.Archive;
import com.telteno.common.guts2.updates.Guts2Diffs;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2Update;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

/**
 * Downloads update versions from the update server into the storage.
 */
public class Guts2UpdatesDownloader implements Guts2Downloader {

    /**
     * Both are the beans wired in by the configuration; this class keeps no state of its own.
     */
    private final Guts2UpdatesSource source;
    private final Guts2UpdatesStorage storage;

    public Guts2UpdatesDownloader(final Guts2UpdatesSource source, final Guts2UpdatesStorage storage) {
        this.source = source;
        this.storage = storage;
    }

    @Override
    public Collection<UpdateVersion> refreshLatestVersions() {
        try {
            return source.getLatestVersions();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot get the latest versions from " + source.getUpdatesUrl(), e);
        }
    }

    @Override
    public Optional<Path> downloadUpdateHeader(final UpdateVersion version) {
        // ResourceNotReadyException from the source is a runtime exception and passes through
        // unwrapped; only IOException is wrapped below.
        final Path header = Guts2Update.headerPath(storage.getUpdateFolder(version));
        try {
            source.downloadHeader(version, header);
            return Optional.of(header);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot download the header of " + version, e);
        }
    }

    @Override
    public Optional<Path> downloadUpdateArchive(final UpdateVersion version) {
        // A null local version makes the source ask for the full archive option, and
        // Guts2FullUpdate places it at the folder's archive file.
        return download(version, null, new Guts2FullUpdate(storage.getUpdateFolder(version)));
    }

    @Override
    public Optional<Path> downloadDiff(final UpdateVersion version, final UpdateVersion previous) {
        // Passing previous to both the source and Guts2Diffs keeps the requested diff and its
        // stored name, diffs/<version>_<cookie part>, on the same base version;
        // UpdateVersionExpiredException from the source propagates unwrapped.
        return download(version, previous, new Guts2Diffs(storage.getUpdateFolder(version), previous));
    }

    /**
     * Asks the source for the download option first, then downloads that archive to the update's
     * archive path, and returns that same path.
     */
    private Optional<Path> download(final UpdateVersion version, final UpdateVersion localVersion, final Guts2Update update) {
        try {
            final Archive archive = source.getArchive(version, localVersion);
            source.downloadArchive(archive, update.getArchivePath());
            return Optional.of(update.getArchivePath());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot download the archive of " + update, e);
        }
    }
}
