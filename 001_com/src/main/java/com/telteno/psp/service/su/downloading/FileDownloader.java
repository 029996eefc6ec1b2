package com.telteno.psp.service.su.downloading;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Downloads one file when the remote copy is newer than the local one.
 */
public interface FileDownloader {

    /**
     * Writes the file at url into target unless currentVersion (null when there is no local copy)
     * is still current. Returns the version of the downloaded file, or null when nothing was
     * downloaded.
     */
    String download(String url, String currentVersion, Path target) throws IOException;
}
