/*
 * Holds a SharePoint alert read from JSON, ignoring unknown keys, and hands it on in two forms: an
 * ordered array of message parameters and fields on a Solr document builder. Null optional values
 * become empty strings in the array but reach the builder as null.
 */
package com.telteno.fspms.api.hostmessage.alerts.sharepoint

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.hostmessage.alerts.AlertData
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class SharePointBaseAlert(
    @JsonProperty("url")
    val url: String,
    @JsonProperty("size")
    val size: String?,
    @JsonProperty("direction")
    val direction: SharePointDirection,
    @JsonProperty("reason")
    val reason: String?,
    @JsonProperty("userId")
    val userId: String?
) : AlertData {
    /**
     * The order is url, size, direction display name, reason, then user id, so positions must stay
     * fixed.
     */
    override fun getMessageParams(): Array<String> = arrayOf(
        url,
        size.orEmpty(),
        direction.displayName,
        reason.orEmpty(),
        userId.orEmpty()
    )

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.URL, url)
        builder.field(AlertField.DOCUMENT_SIZE, size)
        builder.field(AlertField.DETAILS, reason)
        // Stores the direction id, for example "upload", not its display name.
        builder.field(AlertField.DIRECTION, direction.id)
        builder.field(AlertField.USER_ID, userId)
    }
}
