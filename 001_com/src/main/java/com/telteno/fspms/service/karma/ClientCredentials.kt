package com.telteno.fspms.service.karma

import java.util.Base64

/**
 * Credentials the doorman issued to this server when it registered as a CPA client, with the
 * region it was registered in.
 */
data class ClientCredentials(val clientUuid: String, val clientPassword: String, val region: String) {

    /**
     * Base64 of "clientUuid:clientPassword", for Basic authentication.
     */
    val basicAuthToken: String
        get() = Base64.getEncoder().encodeToString("$clientUuid:$clientPassword".toByteArray())

    /**
     * The password is left out, so the credentials can be logged.
     */
    override fun toString() = "ClientCredentials(clientUuid=$clientUuid, region=$region)"
}
