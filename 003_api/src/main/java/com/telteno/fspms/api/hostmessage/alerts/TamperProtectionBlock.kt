/*
 * Holds a tamper-protection alert read from JSON, with unknown keys ignored, and exposes it as an
 * ordered string array for message text and as named fields on a SolrDocumentBuilder. Both outputs
 * write absent values as empty strings, except that a null target is left out of the search
 * document. Signature details come from the nested InitiatorSignatureInfo, which may itself be
 * null.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class TamperProtectionBlock(
    val initiator: String,
    val path: String?,
    val target: String?,
    @JsonProperty("initiator_hash") val initiatorHash: String?,
    @JsonProperty("initiator_signature") val signatureInfo: InitiatorSignatureInfo?
) : AlertData {

    /**
     * Returns seven values in this fixed order; when signatureInfo is null, the last three are
     * empty strings.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(
            initiator,
            path.orEmpty(),
            target.orEmpty(),
            initiatorHash.orEmpty(),
            signatureInfo?.certificateHash.orEmpty(),
            signatureInfo?.issuerCertName.orEmpty(),
            signatureInfo?.signerName.orEmpty()
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.APP_PATH, initiator)
        // Unlike the other nullable values, target is written only when present, so a document may
        // lack TARGET_PATH while PATH is always set.
        target?.run { builder.field(AlertField.TARGET_PATH, this) }

        builder.field(AlertField.PATH, path.orEmpty())
        builder.field(AlertField.INITIATOR_HASH, initiatorHash.orEmpty())
        builder.field(AlertField.CERTIFICATE_HASH, signatureInfo?.certificateHash.orEmpty())
        builder.field(AlertField.ISSUER_CERT_NAME, signatureInfo?.issuerCertName.orEmpty())
        builder.field(AlertField.SIGNER_NAME, signatureInfo?.signerName.orEmpty())
    }

    /**
     * Also used by TamperProtectionServiceBlock; each of its three values can be null
     * independently.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class InitiatorSignatureInfo(
        @JsonProperty("certificate_hash") val certificateHash: String?,
        @JsonProperty("issuer_cert_name") val issuerCertName: String?,
        @JsonProperty("signer_name") val signerName: String?
    )
}
