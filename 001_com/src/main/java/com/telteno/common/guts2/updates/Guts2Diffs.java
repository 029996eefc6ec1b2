/*
 * Models a diff update stored under the target version's folder and tied to one local base
 * version, whose folder is a sibling named by its version number. buildArchiveIfNotExists zips the
 * difference between the base content and this version's content. buildContent does the reverse:
 * it copies the base content and unzips the diff over it. Both first check that the base folder's
 * header names the same version and cookie as the local version. Equality uses the folder and the
 * base's cookieComparableVersion.
 */
package com.telteno.common.guts2.updates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

/**
 * The changes of an update version against an older local version of the channel, archived in
 * the "diffs" folder of the update version.
 */
public class Guts2Diffs extends Guts2Update {

    private static final String DIFFS_FOLDER_NAME = "diffs";

    private final UpdateVersion localVersion;

    public Guts2Diffs(final Path updateFolder, final UpdateVersion localVersion) {
        super(updateFolder);
        this.localVersion = Objects.requireNonNull(localVersion);
    }

    public UpdateVersion getLocalVersion() {
        return localVersion;
    }

    @Override
    public Path getArchivePath() {
        // Named by the base version and a file-name form of its cookie, as diffs/40_<cookie part>,
        // so diffs from different bases of the same version sit side by side.
        return getUpdateFolder().resolve(DIFFS_FOLDER_NAME)
                .resolve(localVersion.getVersion() + "_" + Guts2UpdatesStorage.fileNamePart(localVersion.getCookie()));
    }

    /**
     * The folder of the base version, a sibling of the update version's folder.
     */
    Path getLocalUpdateFolder() {
        // With an update folder updates/main/42 and base version 40, the base folder is
        // updates/main/40.
        return getUpdateFolder().resolveSibling(Long.toString(localVersion.getVersion()));
    }

    @Override
    public void buildArchiveIfNotExists() throws IOException {
        if (Files.notExists(getArchivePath())) {
            final Path baseContent = contentFolderPath(getLocalUpdateFolder());
            // Refuses to build when either content folder is missing or the sibling folder holds
            // another cookie of the base version, since the diff would then be taken from the
            // wrong content.
            if (!Files.isDirectory(getContentPath()) || !Files.isDirectory(baseContent) || !isLocalVersionStored()) {
                throw new IOException("No content to build the diff archive " + getArchivePath());
            }
            UpdateArchives.zipDiff(baseContent, getContentPath(), getArchivePath());
        }
    }

    @Override
    void buildContent() throws IOException {
        final Path baseContent = contentFolderPath(getLocalUpdateFolder());
        if (!Files.isDirectory(baseContent) || !isLocalVersionStored()) {
            throw new IOException("No content of base version " + localVersion + " for " + getUpdateFolder());
        }
        // The base content is copied first and the diff unzipped over it, so files carried by the
        // diff overwrite the copied ones.
        Guts2UpdatesStorage.replaceFolder(getContentPath(), folder -> {
            FileUtils.copyDirectory(baseContent.toFile(), folder.toFile());
            UpdateArchives.unzip(getArchivePath(), folder);
        });
    }

    @Override
    String archiveIdentity() {
        // The text hashed into the archive name lists the target before the base, e.g.
        // diff;main;42;c2;main;40;c1.
        return "diff;" + identity(getUpdateVersion()) + ';' + identity(localVersion);
    }

    private boolean isLocalVersionStored() {
        // Reads the base folder's header.json; a missing or invalid header raises
        // UncheckedIOException instead of returning false.
        return new Guts2FullUpdate(getLocalUpdateFolder()).getUpdateVersion().versionAndCookieEqual(localVersion);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Guts2Diffs)) {
            return false;
        }
        final Guts2Diffs that = (Guts2Diffs) o;
        return getUpdateFolder().equals(that.getUpdateFolder())
                && localVersion.cookieComparableVersion().equals(that.localVersion.cookieComparableVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getUpdateFolder(), localVersion.cookieComparableVersion());
    }

    @Override
    public String toString() {
        return "diff update " + getUpdateFolder() + " from " + localVersion;
    }
}
