package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

/**
 * An exchange base alert data.
 *
 * @property senderAddress source
 * @property recipientAddress destination
 * @property subject subject
 * @property reason A human readable reason description to quarantine.
 * @property quarantineId ID used to refer quarantined file or message
 * @property name File or mail name where the infection or policy alert is found.
 * @property size Size of the file or mail added into quarantine
 * @property direction Email path from client. Can be "internal","inbound" or "outbound"
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ExchangeBaseAlert(
    @param:JsonProperty("source") val senderAddress: String?,
    @param:JsonProperty("destination") val recipientAddress: String?,
    @param:JsonProperty("subject") val subject: String?,
    @param:JsonProperty("reason") val reason: String,
    @param:JsonProperty("qid") val quarantineId: String?,
    @param:JsonProperty("name") val name: String,
    @param:JsonProperty("size") val size: String?,
    @param:JsonProperty("direction") val direction: DirectionType?) : AlertData {

    companion object {
        /**
         * Exposed as a static method so Java callers can build an instance without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance(senderAddress: String?,
                        recipientAddress: String?,
                        subject: String?,
                        reason: String,
                        quarantineId: String?,
                        name: String,
                        size: String?,
                        direction: DirectionType?): ExchangeBaseAlert {
            // Arguments are passed in constructor order; swapping two String parameters would
            // compile and silently mislabel fields.
            return ExchangeBaseAlert(senderAddress,
                    recipientAddress,
                    subject,
                    reason,
                    quarantineId,
                    name,
                    size,
                    direction)
        }
    }

    /**
     * Each id is the lowercase text used for this value in the "direction" field.
     */
    enum class DirectionType(val id: String) {
        INTERNAL("internal"),
        INBOUND("inbound"),
        OUTBOUND("outbound")
    }

    override fun getMessageParams(): Array<String> {
        // The order of this array is positional: sender, recipient, subject, reason, quarantine
        // ID, name, size, direction. Null optional values become empty strings so the array never
        // holds null.
        return arrayOf(senderAddress ?: "",
                recipientAddress ?: "",
                subject ?: "",
                reason,
                quarantineId ?: "",
                name,
                size ?: "",
                direction?.id ?: "")
    }

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.SENDER_ADDRESS, senderAddress)
        builder.field(AlertField.RECIPIENT_ADDRESS, recipientAddress)
        builder.field(AlertField.SUBJECT, subject)
        // The quarantine reason is stored as details here, whereas the infection alert stores it
        // as the infection name.
        builder.field(AlertField.DETAILS, reason)
        builder.field(AlertField.QUARANTINE_ID, quarantineId)
        builder.field(AlertField.ATTACHMENT_NAME, name)
        builder.field(AlertField.ATTACHMENT_SIZE, size)
        // Stores the lowercase id ("inbound"), not the enum constant name, matching the JSON
        // value.
        builder.field(AlertField.DIRECTION, direction?.id)
    }
}
