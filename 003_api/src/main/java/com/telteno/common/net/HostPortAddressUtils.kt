package com.telteno.common.net

import java.net.URI
import java.net.URISyntaxException

/**
 * Server addresses of the form "host", "host:port" or "[ipv6]:port", where host is a DNS name or
 * an IP address.
 */
object HostPortAddressUtils {

    /**
     * EMPTY is kept apart from the invalid cases so callers can tell a missing value from a wrong
     * one.
     */
    enum class CheckStatus { VALID, EMPTY, INVALID_HOST, INVALID_PORT }

    @JvmStatic
    fun checkHostAddress(address: String?): CheckStatus {
        if (address.isNullOrBlank()) {
            return CheckStatus.EMPTY
        }
        val (host, port) = split(address.trim()) ?: return CheckStatus.INVALID_HOST
        if (!DnsNameUtils.isValidDnsName(host) && !IpAddressUtils.isValidIpAddress(host, true, true)) {
            return CheckStatus.INVALID_HOST
        }
        // Empty or non-numeric port text becomes 0 and fails the range, e.g. "host:" or
        // "host:http".
        if (port != null && (port.toIntOrNull() ?: 0) !in 1..65535) {
            return CheckStatus.INVALID_PORT
        }
        return CheckStatus.VALID
    }

    /**
     * The address as a URI without scheme, so that host and port (-1 when absent) can be read.
     */
    @JvmStatic
    @Throws(URISyntaxException::class)
    fun getServerUri(address: String?): URI {
        val (host, port) = split(address?.trim() ?: "") ?: throw URISyntaxException(address.toString(), "Invalid server address")
        // URI needs IPv6 hosts in brackets, which split removed.
        val uriHost = if (host.contains(':')) "[$host]" else host
        // -1 tells URI that no port is given; port text that is not a number is a syntax error.
        val portNumber = port?.let { it.toIntOrNull() ?: throw URISyntaxException(address.toString(), "Invalid server port") } ?: -1
        return URI(null, null, uriHost, portNumber, null, null, null)
    }

    /** Host (without IPv6 brackets) and optional port text; null when the form is wrong. */
    private fun split(address: String): Pair<String, String?>? {
        // "[::1]:8080" gives ("::1", "8080"), "[::1]" gives ("::1", null); "[::1]x" or a missing
        // ']' gives null.
        if (address.startsWith("[")) {
            val end = address.indexOf(']')
            if (end < 0) return null
            val rest = address.substring(end + 1)
            return when {
                rest.isEmpty() -> address.substring(1, end) to null
                rest.startsWith(":") -> address.substring(1, end) to rest.substring(1)
                else -> null
            }
        }
        // One colon separates host and port; more mean an unbracketed IPv6 address, which cannot
        // carry a port.
        val colons = address.count { it == ':' }
        return when {
            colons == 0 -> address to null
            colons == 1 -> address.substringBefore(':') to address.substringAfter(':')
            else -> address to null // bare IPv6 literal
        }
    }
}
