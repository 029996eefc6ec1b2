/*
 * Alert listing unsafe URLs found in a message, read from JSON in which every key may be absent or
 * null and unknown keys are ignored. Message parameters replace nulls with empty strings, while
 * index fields pass nulls on unchanged.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class UnsafeUrlsDetected(
    @JsonProperty("source") val senderAddress: String?,
    @JsonProperty("destination") val recipientAddress: String?,
    @JsonProperty("subject") val subject: String?,
    @JsonProperty("unsafe_urls") val unsafeUrls: String?,
    @JsonProperty("qid") val quarantineId: String?,
    @JsonProperty("direction") val direction: ExchangeBaseAlert.DirectionType?
) : AlertData {

    /**
     * Substituting "" for null keeps the array at six entries in a fixed order. The direction
     * contributes its id, not the enum name.
     */
    override fun getMessageParams(): Array<String> {
        return arrayOf(
            senderAddress ?: "",
            recipientAddress ?: "",
            subject ?: "",
            unsafeUrls ?: "",
            quarantineId ?: "",
            direction?.id ?: ""
        )
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.SENDER_ADDRESS, senderAddress)
        builder.field(AlertField.RECIPIENT_ADDRESS, recipientAddress)
        builder.field(AlertField.SUBJECT, subject)
        // The comma-separated string is split into a list, so "a.com,b.com" gives ["a.com",
        // "b.com"]. The parts are not trimmed, so "a.com, b.com" keeps a leading space on the
        // second entry. A null value stays null.
        builder.field(AlertField.URL, unsafeUrls?.split(","))
        builder.field(AlertField.QUARANTINE_ID, quarantineId)
        builder.field(AlertField.DIRECTION, direction?.id)
    }
}
