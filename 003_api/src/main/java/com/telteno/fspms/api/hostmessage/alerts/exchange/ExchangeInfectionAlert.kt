/*
 * Holds an Exchange infection alert read from JSON by Jackson, which maps short keys such as
 * "source" and "qid" onto named properties and ignores unknown keys. getMessageParams returns the
 * eight values as a fixed-order string array, and getFields writes them into a SolrDocumentBuilder
 * under AlertField keys. Through InfectionData, reason acts as the infection name and name as the
 * infected object. Direction uses the enum nested in ExchangeBaseAlert, so both alert kinds share
 * its id strings.
 */
package com.telteno.fspms.api.hostmessage.alerts.exchange

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.hostmessage.alerts.InfectionData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

/**
 * An exchange infection alert data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ExchangeInfectionAlert(
    @param:JsonProperty("source") val senderAddress: String?,
    @param:JsonProperty("destination") val recipientAddress: String?,
    @param:JsonProperty("subject") val subject: String?,
    @param:JsonProperty("reason") val reason: String,
    @param:JsonProperty("qid") val quarantineId: String?,
    @param:JsonProperty("name") val name: String,
    @param:JsonProperty("size") val size: String?,
    @param:JsonProperty("direction") val direction: ExchangeBaseAlert.DirectionType?) : AlertData, InfectionData {
    companion object {
        @JvmStatic
        fun getInstance(senderAddress: String?,
                        recipientAddress: String?,
                        subject: String?,
                        reason: String,
                        quarantineId: String?,
                        name: String,
                        size: String?,
                        direction: ExchangeBaseAlert.DirectionType?): ExchangeInfectionAlert {
            return ExchangeInfectionAlert(senderAddress,
                    recipientAddress,
                    subject,
                    reason,
                    quarantineId,
                    name,
                    size,
                    direction)
        }
    }

    override fun getMessageParams(): Array<String> {
        // Order is fixed, sender first and direction id last; each null becomes "", so a null
        // subject still leaves "" at index 2 and the array always has eight entries.
        return arrayOf(senderAddress ?: "",
                recipientAddress ?: "",
                subject ?: "",
                reason,
                quarantineId ?: "",
                name,
                size ?: "",
                direction?.id ?: "")
    }

    override fun infectionName(): String = reason

    override fun infectionObject(): String = name

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.SENDER_ADDRESS, senderAddress)
        builder.field(AlertField.RECIPIENT_ADDRESS, recipientAddress)
        builder.field(AlertField.SUBJECT, subject)
        // Here reason is stored as INFECTION_NAME, whereas ExchangeBaseAlert stores the same value
        // under DETAILS.
        builder.field(AlertField.INFECTION_NAME, reason)
        builder.field(AlertField.QUARANTINE_ID, quarantineId)
        builder.field(AlertField.ATTACHMENT_NAME, name)
        builder.field(AlertField.ATTACHMENT_SIZE, size)
        // A null direction is passed on as null, not as the empty string used in getMessageParams.
        builder.field(AlertField.DIRECTION, direction?.id)
    }
}
