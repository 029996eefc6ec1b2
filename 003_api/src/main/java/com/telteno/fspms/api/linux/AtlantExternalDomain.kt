/*
 * Models an external token-issuer domain with an audience, issuer, signing method and verification
 * key. Jackson reads it with snake_case names, and it writes itself back as JSON. The table
 * columns and the JSON output both turn the key bytes into a String, and the columns pass it
 * through PolicyUtils' password representation. Equality and hashing are written by hand so that
 * the key array compares by content.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.fspms.api.policy.CosmosTableItem
import com.telteno.fspms.api.policy.PolicyUtils

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class AtlantExternalDomain(
        val audience: String,
        val issuer: String,
        val product: String = "atlant",
        val signingMethod: SigningMethod = SigningMethod.RS256,
        val verificationKey: ByteArray = byteArrayOf()
): CosmosTableItem(), JsonSerializable {
        override val name: String = audience
        override val columnVisualRepresentations: List<String> = listOf(
                audience,
                issuer,
                signingMethod.id,
                PolicyUtils.getPasswordRepresentation(String(verificationKey))
        )
        override fun writeJson(json: JsonGenerator) {
                json.writeStartObject()
                json.field("audience", this.audience)
                json.field("issuer", this.issuer)
                json.field("product", this.product)
                json.field("signing_method", this.signingMethod)
                // The key is written as a String decoded from its bytes with the platform default
                // charset.
                json.field("verification_key", String(this.verificationKey))
                json.writeEndObject()
        }

        /**
         * Replaces the data-class equals, which would compare the ByteArray by reference, so keys
         * with the same bytes match.
         */
        override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as AtlantExternalDomain

                if (audience != other.audience) return false
                if (issuer != other.issuer) return false
                if (product != other.product) return false
                if (signingMethod != other.signingMethod) return false
                if (!verificationKey.contentEquals(other.verificationKey)) return false

                return true
        }

        /**
         * Mirrors equals: contentHashCode gives equal keys the same hash, so equal domains agree
         * in hash sets and maps.
         */
        override fun hashCode(): Int {
                var result = audience.hashCode()
                result = 31 * result + issuer.hashCode()
                result = 31 * result + product.hashCode()
                result = 31 * result + signingMethod.hashCode()
                result = 31 * result + verificationKey.contentHashCode()
                return result
        }


    /**
     * Each id matches its constant's name, so the signing-method column reads the same as the enum
     * constant.
     */
    enum class SigningMethod(val id: String) {
        RS256("RS256"),
        HS256("HS256"),
    }
}
