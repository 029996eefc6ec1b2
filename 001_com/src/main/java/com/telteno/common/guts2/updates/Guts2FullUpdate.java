/*
 * Full update of a version. The archive file, named archive, sits directly in the version folder
 * and is zipped from the content folder only when absent; content is rebuilt by unzipping it.
 * Equality and hash use only the folder, so two objects for the same folder are equal whatever
 * header it holds.
 */
package com.telteno.common.guts2.updates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The complete content of an update version, archived as "archive" in its folder.
 */
public class Guts2FullUpdate extends Guts2Update {

    private static final String ARCHIVE_FILE_NAME = "archive";

    public Guts2FullUpdate(final Path updateFolder) {
        super(updateFolder);
    }

    @Override
    public Path getArchivePath() {
        return getUpdateFolder().resolve(ARCHIVE_FILE_NAME);
    }

    @Override
    public void buildArchiveIfNotExists() throws IOException {
        // An existing archive is kept as it is, even if the content has changed since.
        if (Files.notExists(getArchivePath())) {
            if (!Files.isDirectory(getContentPath())) {
                throw new IOException("No content to archive in " + getUpdateFolder());
            }
            UpdateArchives.zipFolder(getContentPath(), getArchivePath());
        }
    }

    @Override
    void buildContent() throws IOException {
        Guts2UpdatesStorage.replaceFolder(getContentPath(), folder -> UpdateArchives.unzip(getArchivePath(), folder));
    }

    @Override
    String archiveIdentity() {
        // For channel main, version 42 and cookie c1 the hashed text is full;main;42;c1.
        return "full;" + identity(getUpdateVersion());
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof Guts2FullUpdate && getUpdateFolder().equals(((Guts2FullUpdate) o).getUpdateFolder()));
    }

    @Override
    public int hashCode() {
        return getUpdateFolder().hashCode();
    }

    @Override
    public String toString() {
        return "full update " + getUpdateFolder();
    }
}
