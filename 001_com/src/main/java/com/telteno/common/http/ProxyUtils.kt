package com.telteno.common.http

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object ProxyUtils {

    private const val DEFAULT_PROXY_PORT = 80

    /**
     * Parses a proxy address such as "proxy:3128", "http://proxy:3128" or
     * "http://user:password@proxy:3128"; the scheme defaults to http and the port to 80.
     *
     * @throws IllegalArgumentException if the address has no host
     */
    @JvmStatic
    fun getProxySetting(proxy: String): ProxySetting {
        val trimmed = proxy.trim()
        val uri = URI.create(if (trimmed.contains("://")) trimmed else "http://$trimmed")
        val host = requireNotNull(uri.host) { "Invalid HTTP proxy address: $proxy" }
        val port = if (uri.port != -1) uri.port else DEFAULT_PROXY_PORT
        val userInfo = uri.rawUserInfo?.split(':', limit = 2)
        val username = userInfo?.get(0)?.let { decode(it) }
        val password = userInfo?.getOrNull(1)?.let { decode(it) }
        val hostPart = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
        return ProxySetting("${uri.scheme}://$hostPart:$port", username, password)
    }

    private fun decode(value: String) = URLDecoder.decode(value, StandardCharsets.UTF_8)
}
