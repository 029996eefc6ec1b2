/*
 * Holds connection details for a service token and judges its age against a time-to-live counted
 * from construction.
 */
package com.telteno.fspms.utils

import java.net.URI
import java.time.Duration
import java.time.Instant

data class HttpServiceToken(
        val name: String,
        val url: URI,
        val headers: Map<String, String>,
        val params: Map<String, String>,
        val ttlSeconds: Long,
        private val creationTime: Instant = Instant.now()
) {
    fun shouldBeRenewed(): Boolean {
        // With ttlSeconds 600, this is true once more than 300 whole seconds have passed. Odd TTLs
        // are halved with rounding down.
        return Duration.between(creationTime, Instant.now()).seconds > ttlSeconds / 2;
    }

    fun isValid(): Boolean {
        return Duration.between(creationTime, Instant.now()).seconds < ttlSeconds;
    }
}
