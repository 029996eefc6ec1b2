/*
 * Counts forwarded items; a stored exception marks the run as aborted.
 */
package com.telteno.fspms.connector.forwarding

data class ProxyForwardingResult (
    val forwardedCount: Int,
    val thrownException: Exception? = null
) {
    val isForwardingAborted
        get() = thrownException != null
}
