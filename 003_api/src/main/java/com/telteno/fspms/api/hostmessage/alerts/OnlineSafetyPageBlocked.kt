/*
 * Holds a blocked-page alert read from JSON. Only url is used for output; categories and process
 * are only held.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
data class OnlineSafetyPageBlocked(
    @JsonProperty val url: String?,
    @JsonProperty val categories: List<String>?,
    @JsonProperty val process: String?
) : AlertData {

    /**
     * A null url becomes an empty message parameter.
     */
    override fun getMessageParams() = arrayOf(url ?: "")

    override fun getFields(builder: SolrDocumentBuilder) {
        // Here url is passed through even when null.
        builder.field(AlertField.URL, url)
    }
}
