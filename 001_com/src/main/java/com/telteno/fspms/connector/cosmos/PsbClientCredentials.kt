/*
 * Carries PSB client credentials and builds an HTTP Basic auth token from them.
 */
package com.telteno.fspms.connector.cosmos

import com.telteno.common.lang.toBase64

data class PsbClientCredentials(val clientUUID: String, val password: String, val region: String) {
    /**
     * Base64 of the UTF-8 bytes of "clientUUID:password"; region is left out of the token.
     */
    fun toBasicAuth() = "${clientUUID}:${password}".toByteArray().toBase64()
}
