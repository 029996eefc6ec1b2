package com.telteno.common.guts2.updates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * An update version in its storage folder: "header.json", the extracted "content" folder and the
 * archives served to clients, each identified by a hash.
 */
public abstract class Guts2Update {

    private static final String HEADER_FILE_NAME = "header.json";
    private static final String CONTENT_FOLDER_NAME = "content";
    private static final String ARCHIVE_SUFFIX = "_archive";

    private final Path updateFolder;

    protected Guts2Update(final Path updateFolder) {
        // A null folder is rejected here, so every path below is derived from a non-null folder.
        this.updateFolder = Objects.requireNonNull(updateFolder);
    }

    public static Path headerPath(final Path updateFolder) {
        return updateFolder.resolve(HEADER_FILE_NAME);
    }

    public static Path contentFolderPath(final Path updateFolder) {
        return updateFolder.resolve(CONTENT_FOLDER_NAME);
    }

    public Path getUpdateFolder() {
        return updateFolder;
    }

    public Path getHeaderPath() {
        return headerPath(updateFolder);
    }

    public Path getContentPath() {
        return contentFolderPath(updateFolder);
    }

    /**
     * @throws UncheckedIOException if the header is missing or invalid
     */
    public Guts2Header getUpdateHeader() {
        try {
            // The header is read from disk on every call and nothing is cached.
            return Guts2Header.read(getHeaderPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read update header " + getHeaderPath(), e);
        }
    }

    public UpdateVersion getUpdateVersion() {
        return getUpdateHeader().toUpdateVersion();
    }

    /**
     * SHA-256 (hex) of what the archive holds, which names it on the update server.
     */
    public String getHash() {
        // The hash depends only on the identity text, not on the archive bytes, so equal channel,
        // version and cookie give the same name.
        return DigestUtils.sha256Hex(archiveIdentity());
    }

    public String getArchiveName() {
        // The name is 64 hex characters followed by "_archive".
        return getHash() + ARCHIVE_SUFFIX;
    }

    public abstract Path getArchivePath();

    /**
     * Creates the archive from the content, unless it exists.
     */
    public abstract void buildArchiveIfNotExists() throws IOException;

    /**
     * Creates the content folder from the archive (and for diffs the content of the base version).
     */
    abstract void buildContent() throws IOException;

    /**
     * Text that identifies the archive, e.g. channel, version and cookie.
     */
    abstract String archiveIdentity();

    static String identity(final UpdateVersion version) {
        // For example, channel c, version 45 and cookie k give "c;45;k".
        return version.getName() + ';' + version.getVersion() + ';' + version.getCookie();
    }
}
