/*
 * Holds session credentials for the report browser's cookies, with the session id base64-encoded.
 */
package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.util.toBase64

data class AuthCookieValues(val sessionId: String, val username: String) {
    /**
     * Recomputed on every read, so it always matches sessionId.
     */
    val base64SessionId: String
        get() = sessionId.toBase64()
}
