package com.telteno.psp.service.su.downloading;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.DateUtils;

/**
 * 9.3 database files are versioned by their HTTP date: the local version goes out as
 * If-Modified-Since and the Last-Modified of the response is the new version.
 */
public enum VersionCheckingStrategy93 implements VersionCheckingStrategy {
    INSTANCE;

    @Override
    public void prepareRequest(HttpRequest request, String currentVersion) {
        if (currentVersion != null) {
            // Sent verbatim; getVersion always yields an HTTP date, so it fits this header. A null
            // version sends none, asking for the full file.
            request.setHeader(HttpHeaders.IF_MODIFIED_SINCE, currentVersion);
        }
    }

    @Override
    public boolean isModified(HttpResponse response) {
        // Only 304 counts as unmodified. Error statuses count as modified so the downloader
        // reports them.
        return response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED;
    }

    /**
     * Last-Modified, else the response Date, else now; always an HTTP date.
     */
    @Override
    public String getVersion(HttpResponse response) {
        Header header = response.getFirstHeader(HttpHeaders.LAST_MODIFIED);
        // An unparsable Last-Modified counts as missing.
        if (header == null || DateUtils.parseDate(header.getValue()) == null) {
            header = response.getFirstHeader(HttpHeaders.DATE);
        }
        if (header != null && DateUtils.parseDate(header.getValue()) != null) {
            return header.getValue();
        }
        // The current time, formatted as an HTTP date, so it can still go out as
        // If-Modified-Since.
        return DateUtils.formatDate(new Date());
    }
}
