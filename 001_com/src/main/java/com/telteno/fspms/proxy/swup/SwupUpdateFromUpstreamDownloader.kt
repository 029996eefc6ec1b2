package com.telteno.fspms.proxy.swup

import com.telteno.fspms.hostinterface.exceptions.BadRequestException
import com.telteno.fspms.service.cache.DownloadResult
import com.telteno.fspms.service.cache.UrlDownloader
import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.util.function.Consumer

/**
 * Designed to fetch software update payloads from upstream PMP.
 *
 * Construct actual URL to upstream PMP and redirect fetching to another [UrlDownloader].
 */
internal class SwupUpdateFromUpstreamDownloader(
    private val upstreamServer: URI,
    private val delegate: UrlDownloader
) : UrlDownloader {
    override fun download(
        uri: URI,
        headers: MutableMap<String, String>,
        toFile: File,
        completionHandler: Consumer<DownloadResult>
    ) {
        // Headers, target file and completion handler pass through unchanged; only the URI is
        // rewritten.
        delegate.download(toUpstreamServerUri(uri), headers, toFile, completionHandler)
    }

    override fun exists(uri: URI, lastModified: Long, completionHandler: Consumer<DownloadResult>) {
        delegate.exists(toUpstreamServerUri(uri), lastModified, completionHandler)
    }

    private fun toUpstreamServerUri(uri: URI): URI {
        try {
            // Use java.net.URI.URI(String, String, String, int, String, String, String) constructor
            return URI(upstreamServer.scheme, null, upstreamServer.host, upstreamServer.port, "/swup/update", "uri=$uri", null)
        } catch (ex: URISyntaxException) {
            // A URI that cannot be built is reported as a bad request rather than a syntax error.
            throw BadRequestException("Invalid software update URI=\"$uri\"")
        }
    }
}
