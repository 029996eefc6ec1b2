/*
 * Holds an alert about a message that could not be quarantined, read from the JSON keys source,
 * destination, subject and reason. It exposes the same four values two ways: as a positional
 * parameter array and as named search-index fields.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

data class FailedToQuarantineMessage(
    @JsonProperty("source") val senderAddress: String,
    @JsonProperty("destination") val recipientAddress: String,
    @JsonProperty("subject") val subject: String,
    @JsonProperty("reason") val details: String
) : AlertData {

    companion object {
        @JvmStatic
        fun getInstance(senderAddress: String, recipientAddress: String, subject: String, details: String) =
            FailedToQuarantineMessage(senderAddress, recipientAddress, subject, details)
    }

    /**
     * Positional consumers rely on this order: sender, recipient, subject, then details.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(senderAddress, recipientAddress, subject, details);
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.SENDER_ADDRESS, senderAddress)
        builder.field(AlertField.RECIPIENT_ADDRESS, recipientAddress)
        builder.field(AlertField.SUBJECT, subject)
        // The value read from the JSON key reason is indexed under DETAILS.
        builder.field(AlertField.DETAILS, details)
    }
}
