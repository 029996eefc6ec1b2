/*
 * Supplies the remote-domain signing key, read from system configuration or, when absent there,
 * created on construction and stored back so the next construction finds it.
 */
package com.telteno.fspms.service.cosmos.settings.linux.atlant

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.api.linux.base64Encode
import com.telteno.fspms.api.linux.generateSecret
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.Supplier
import org.springframework.stereotype.Component

@Component
class AtlantRemoteDomainSigningKey(val systemConfig: SystemConfig) : Supplier {

    /**
     * Resolved once in the constructor: a null setting leads to 64 bytes from generateSecret,
     * Base64-encoded and written back before use.
     */
    val signingKey: String = systemConfig.getSetting(ATLANT_REMOTE_DOMAIN_SIGNING_KEY_SETTING)?.let { it } ?: run {
        val signingKey = base64Encode(generateSecret(ATLANT_REMOTE_DOMAIN_SIGNING_KEY_BYTES_LONG))
        systemConfig.setSetting(ATLANT_REMOTE_DOMAIN_SIGNING_KEY_SETTING, signingKey)
        signingKey
    }

    /**
     * Ignores all three arguments and returns the cached string.
     */
    override fun get(policyExport: PolicyExport, targetOid: String, json: JsonGenerator): String = signingKey

}
