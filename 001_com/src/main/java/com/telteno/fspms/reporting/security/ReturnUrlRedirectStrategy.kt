/*
 * Sends a 302 Found redirect and, for locations starting with "/", puts the application context
 * path in front and appends the current request's path and query as a URL-encoded returnUrl
 * parameter. sendRedirect wraps the header changes in a Mono, and createLocationWithReturnUrl
 * builds the Location value. Any other location is returned unchanged.
 */
package com.telteno.fspms.reporting.security

import java.net.URI
import java.net.URLEncoder
import kotlin.text.Charsets
import org.springframework.http.HttpStatus
import org.springframework.security.web.server.ServerRedirectStrategy
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono

@Component
class ReturnUrlRedirectStrategy : ServerRedirectStrategy {

    override fun sendRedirect(exchange: ServerWebExchange, location: URI): Mono<Void> {
        // The status and Location header are written only when the returned Mono is subscribed.
        return Mono.fromRunnable {
            val response = exchange.response
            response.statusCode = HttpStatus.FOUND
            response.headers.location = createLocationWithReturnUrl(exchange, location)
        }
    }

    // Relative redirects get the current request (with its query) appended as "returnUrl".
    private fun createLocationWithReturnUrl(exchange: ServerWebExchange, location: URI): URI {
        val locationUrl = location.toASCIIString()
        if (locationUrl.startsWith("/")) {
            val requestPath = exchange.request.path
            val context = requestPath.contextPath().value()
            var requestUrl = requestPath.pathWithinApplication().value()
            // Values of a repeated parameter are joined with commas, so a=1&a=2 becomes a=1,2.
            val queryParams = exchange.request.queryParams.entries.joinToString("&") { entry ->
                entry.key + "=" + entry.value.joinToString(",")
            }
            if (queryParams.isNotEmpty()) {
                requestUrl += "?$queryParams"
            }

            // No returnUrl is added when the request is already the target or is root. Example:
            // /reports?x=1 redirected to /login gives context +
            // /login?returnUrl=%2Freports%3Fx%3D1.
            return if (requestUrl == locationUrl || requestUrl == "/") {
                URI.create("$context$locationUrl")
            } else URI.create(context + locationUrl + "?returnUrl=" + URLEncoder.encode(requestUrl, Charsets.UTF_8))
        }
        // Locations not starting with "/" get no context prefix.
        return location
    }

}
