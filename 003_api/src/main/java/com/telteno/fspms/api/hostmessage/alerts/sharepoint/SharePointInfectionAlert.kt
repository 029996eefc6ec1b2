/*
 * Holds a SharePoint infection alert read from JSON, ignoring unknown keys. It mirrors
 * SharePointBaseAlert field for field, but reason is required here. The reason serves as the
 * infection name, and the url serves as the infected object. Parameters and Solr fields keep the
 * same order as the base alert.
 */
package com.telteno.fspms.api.hostmessage.alerts.sharepoint

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.hostmessage.alerts.InfectionData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class SharePointInfectionAlert(
    @JsonProperty("url")
    val url: String,
    @JsonProperty("size")
    val size: String?,
    @JsonProperty("direction")
    val direction: SharePointDirection,
    @JsonProperty("reason")
    val reason: String,
    @JsonProperty("userId")
    val userId: String?
) : AlertData, InfectionData {
    override fun infectionName(): String = reason

    override fun infectionObject(): String = url

    override fun getMessageParams(): Array<String> = arrayOf(
        url,
        size.orEmpty(),
        direction.displayName,
        reason,
        userId.orEmpty()
    )

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.URL, url)
        builder.field(AlertField.DOCUMENT_SIZE, size)
        // Reason is stored under INFECTION_NAME, where the base alert stores it under DETAILS.
        builder.field(AlertField.INFECTION_NAME, reason)
        builder.field(AlertField.DIRECTION, direction.id)
        builder.field(AlertField.USER_ID, userId)
    }
}
