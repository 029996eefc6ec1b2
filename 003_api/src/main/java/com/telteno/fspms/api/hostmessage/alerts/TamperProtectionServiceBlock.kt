/*
 * Holds a tamper-protection alert about a service command, read from JSON with unknown keys
 * ignored, and reuses TamperProtectionBlock's signature type. It feeds the same two outputs as
 * that class: an ordered message-parameter array and fields on a SolrDocumentBuilder, with null
 * values written as empty strings.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class TamperProtectionServiceBlock(
    val service: String,
    val command: String,
    @JsonProperty("initiator_hash") val initiatorHash: String?,
    @JsonProperty("initiator_signature") val signatureInfo: TamperProtectionBlock.InitiatorSignatureInfo?
) : AlertData {

    /**
     * Returns six values in fixed order; service and command are non-null and pass through
     * unchanged.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(
            service,
            command,
            initiatorHash.orEmpty(),
            signatureInfo?.certificateHash.orEmpty(),
            signatureInfo?.issuerCertName.orEmpty(),
            signatureInfo?.signerName.orEmpty()
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.SERVICE, service)
        builder.field(AlertField.COMMAND, command)
        builder.field(AlertField.INITIATOR_HASH, initiatorHash.orEmpty())
        builder.field(AlertField.CERTIFICATE_HASH, signatureInfo?.certificateHash.orEmpty())
        builder.field(AlertField.ISSUER_CERT_NAME, signatureInfo?.issuerCertName.orEmpty())
        builder.field(AlertField.SIGNER_NAME, signatureInfo?.signerName.orEmpty())
    }
}
