/*
 * Wraps another downloader and swaps the URL of a download for a registered one when the requested
 * file name matches. The version and target go through unchanged, so the delegate does the version
 * check against the new location.
 */
package com.telteno.psp.service.su.downloading;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches chosen files from another location; files are matched by the last segment of the
 * requested URL's path.
 */
public class RedirectingFileDownloader implements FileDownloader {
    private final FileDownloader delegate;
    /**
     * Concurrent, so files can be redirected while downloads are running.
     */
    private final Map<String, String> redirections = new ConcurrentHashMap<>();

    public RedirectingFileDownloader(FileDownloader delegate) {
        this.delegate = delegate;
    }

    public void redirectFile(String fileName, String url) {
        redirections.put(fileName, url);
    }

    @Override
    public String download(String url, String currentVersion, Path target) throws IOException {
        String path = URI.create(url).getPath();
        String fileName = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        // Unmatched names keep the requested URL.
        return delegate.download(redirections.getOrDefault(fileName, url), currentVersion, target);
    }
}
