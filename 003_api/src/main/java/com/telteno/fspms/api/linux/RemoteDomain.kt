/*
 * Holds a remote domain keyed by its signing key; Jackson maps its fields in snake_case and
 * ignores unknown ones, and the verification key repeats the signing key.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.JsonSerializable
import com.telteno.fspms.api.policy.CosmosTableItem

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
data class RemoteDomain(val signingKey: String = "") : CosmosTableItem(), JsonSerializable {
    /**
     * Audience, issuer and signing method are set in the body rather than the constructor, so
     * every instance gets these same values.
     */
    val audience: String = "policy-manager"
    val issuer: String = "policy-manager"
    val signingMethod: AtlantExternalDomain.SigningMethod = AtlantExternalDomain.SigningMethod.HS256
    val verificationKey: String = signingKey

    override val name: String = signingKey

    override val columnVisualRepresentations: List<String> = emptyList()

    override fun writeJson(json: JsonGenerator) {
    }
}

const val POLICY_MANAGER_NAME = "policy-manager"
