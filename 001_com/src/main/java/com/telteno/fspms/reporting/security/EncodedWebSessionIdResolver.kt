/*
 * Stores the web session id in an FSESSION cookie holding the toBase64 form of the id, and reads
 * ids back from that cookie and from JSESSIONID. All cookies come from createCookie; logout and
 * expiry send an empty value with zero max age so the browser drops the cookie.
 */
package com.telteno.fspms.reporting.security

import com.telteno.common.util.fromBase64ToString
import com.telteno.common.util.toBase64
import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.session.WebSessionIdResolver
import java.net.URI
import java.time.Duration

@Component
class EncodedWebSessionIdResolver : WebSessionIdResolver {

    override fun setSessionId(exchange: ServerWebExchange, sessionId: String) {
        val path = exchange.request.path.value()

        // A logout request clears the cookie instead of reissuing it, even though a session id is
        // supplied.
        if (path.endsWith("/logout")) {
            deleteSessionCookie(exchange)
        } else {
            exchange.response.addCookie(
                createCookie(sessionId.toBase64(), exchange.request.uri, Duration.ofMinutes(30))
            )
        }
    }

    override fun expireSession(exchange: ServerWebExchange) {
        deleteSessionCookie(exchange)
    }

    private fun deleteSessionCookie(exchange: ServerWebExchange) {
        exchange.response.addCookie(
            createCookie("", exchange.request.uri, Duration.ZERO)
        )
    }

    override fun resolveSessionIds(exchange: ServerWebExchange): List<String> {
        val request = exchange.request
        val encodedIds = request.cookies[SESSION_PARAMETER]?.map { it.value.fromBase64ToString() } ?: listOf()
        val defaultIds = request.cookies[SESSION_OLD_COOKIE]?.map { it.value } ?: listOf()

        return join(encodedIds, defaultIds)
    }

    /**
     * Secure is set only when the request came over https, and the cookie domain is the request
     * host.
     */
    private fun createCookie(value: String, uri: URI, maxAge: Duration): ResponseCookie {
        return ResponseCookie.from(SESSION_PARAMETER, value)
            .httpOnly(true)
            .secure("https".equals(uri.scheme, true))
            .sameSite("Lax")
            .domain(uri.host)
            .path("/")
            .maxAge(maxAge)
            .build()
    }

    /**
     * linkedSetOf keeps first-seen order and drops duplicates, e.g. [a, b] and [b, c] give [a, b,
     * c], so encoded ids stay ahead of JSESSIONID ones.
     */
    private fun join(vararg sessionIds: List<String>): List<String> {
        val ids = linkedSetOf<String>()

        sessionIds.forEach { currentList ->
            ids.addAll(currentList)
        }

        return ids.toList()
    }
}
