/*
 * Holds logging state for one request: the start time comes from the injected clock, elapsed time
 * from System.nanoTime, and callers set the flags for logged, failed or canceled.
 */
package com.telteno.fspms.utils.reactive

import reactor.netty.http.server.HttpServerRequest
import reactor.netty.http.server.HttpServerResponse
import java.time.Clock
import java.time.Instant

class RequestLogEntry(clock: Clock, val request: HttpServerRequest, val response: HttpServerResponse) {

    val requestStartInstant: Instant = Instant.now(clock)
    private val requestStartNano: Long = System.nanoTime()

    /**
     * Adding half a millisecond before dividing rounds to the nearest millisecond: 1,499,999 ns
     * gives 1, and 1,500,000 ns gives 2.
     */
    val requestProcessingTimeMillis
        get() = (System.nanoTime() - requestStartNano + NANOSECONDS_PER_MILLISECOND / 2) / NANOSECONDS_PER_MILLISECOND

    var logged = false
    var error: Throwable? = null
    var canceled = false

    /**
     * A set error takes precedence over the canceled flag.
     */
    val errorString: String
        get() = error?.toString() ?: if (canceled) "DONE, canceled" else "DONE"

    private companion object {
        private const val NANOSECONDS_PER_MILLISECOND: Long = 1_000_000L
    }
}
