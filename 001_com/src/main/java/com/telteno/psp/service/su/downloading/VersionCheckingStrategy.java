package com.telteno.psp.service.su.downloading;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * How a downloader tells the server which version it has and reads the version it got.
 */
public interface VersionCheckingStrategy {

    void prepareRequest(HttpRequest request, String currentVersion);

    /**
     * Checked before the status code; false makes download return null.
     */
    boolean isModified(HttpResponse response);

    /**
     * Must not return null; the downloader calls equals on it.
     */
    String getVersion(HttpResponse response);
}
