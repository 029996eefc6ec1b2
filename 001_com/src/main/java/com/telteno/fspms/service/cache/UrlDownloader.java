/*
 * Callback downloader: download writes a URI's content to a file using headers, and exists checks
 * a URI against a modified-since time; both report a DownloadResult.
 */
package com.telteno.fspms.service.cache;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;

public interface UrlDownloader {

    void download(final URI uri,
                  final Map<String, String> headers,
                  final File file,
                  final Consumer<DownloadResult> result);

    void exists(final URI uri,
                final Long modifiedSince,
                final Consumer<DownloadResult> result);

}
