/*
 * Jackson-built alert data for a blocked uninstall attempt. It exposes the same six values in two
 * ways: as an ordered message-parameter array and as search-document fields. A missing hash or
 * signature detail becomes an empty string in both.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField.*
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class TamperProtectionUninstallBlock(
        val command: String,
        val initiator: String,
        @JsonProperty("initiator_hash") val initiatorHash: String?,
        @JsonProperty("initiator_signature") val signatureInfo: TamperProtectionBlock.InitiatorSignatureInfo?
) : AlertData {

    /**
     * Array positions follow this list order, with initiator before command, so reordering changes
     * which value fills each slot.
     */
    override fun getMessageParams() = listOf(
            initiator,
            command,
            initiatorHash ?: "",
            signatureInfo?.certificateHash ?: "",
            signatureInfo?.issuerCertName ?: "",
            signatureInfo?.signerName ?: ""
    ).toTypedArray()

    /**
     * The initiator is stored under APP_PATH, and every field is written even when its source is
     * null.
     */
    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(APP_PATH, initiator)
        builder.field(COMMAND, command)
        builder.field(INITIATOR_HASH, initiatorHash ?: "")
        builder.field(CERTIFICATE_HASH, signatureInfo?.certificateHash ?: "")
        builder.field(ISSUER_CERT_NAME, signatureInfo?.issuerCertName ?: "")
        builder.field(SIGNER_NAME, signatureInfo?.signerName ?: "")
    }

}
