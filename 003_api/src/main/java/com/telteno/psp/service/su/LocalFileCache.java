package com.telteno.psp.service.su;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Directory holding the downloaded software updater database files, one file per name.
 */
public class LocalFileCache {
    private final File directory;

    public LocalFileCache(File directory) {
        this.directory = directory;
    }

    /**
     * Location of the named file in the cache; it may not exist yet.
     */
    public File cachedFile(String fileName) {
        return new File(directory, fileName);
    }

    /**
     * Moves a downloaded file into the cache, replacing the cached copy in one step so readers
     * never see a partial file.
     */
    public File store(String fileName, Path downloaded) throws IOException {
        // The directory must exist before the move, since Files.move does not create missing
        // parent directories.
        Files.createDirectories(directory.toPath());
        Path target = cachedFile(fileName).toPath();
        try {
            Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // e.g. the download directory is on another file system
            Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target.toFile();
    }

    /**
     * New empty file in the cache directory to download into before store().
     */
    public Path createTempFile(String fileName) throws IOException {
        Files.createDirectories(directory.toPath());
        // The file is created in the cache directory itself, so store() moves it within one file
        // system. Files.createTempFile puts a random part between the name and ".part".
        return Files.createTempFile(directory.toPath(), fileName, ".part");
    }
}
