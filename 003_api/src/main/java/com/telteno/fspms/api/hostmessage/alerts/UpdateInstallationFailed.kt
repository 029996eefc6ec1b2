/*
 * Jackson fills the private annotated properties from the JSON keys, and the alert reads them back
 * as message parameters and search fields.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField.*
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class UpdateInstallationFailed : AlertData {

    @JsonProperty("sourceName") private var sourceName: String? = null

    @JsonProperty("updateName") private var updateName: String? = null

    /**
     * An absent key leaves its entry null, and the null passes through into the array, with the
     * update name first.
     */
    override fun getMessageParams() = listOf(
            updateName,
            sourceName
    ).toTypedArray()

    override fun getFields(builder: SolrDocumentBuilder) {
        // Null values go to builder.field unchanged, and no default is substituted.
        builder.field(UPDATE_NAME, updateName)
        builder.field(UPDATE_SOURCE, sourceName)
    }

}
