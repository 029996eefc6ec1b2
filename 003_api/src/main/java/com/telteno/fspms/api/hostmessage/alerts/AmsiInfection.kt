/*
 * Describes an infection read from JSON in which only infectionName is non-null, and exposes it as
 * search index fields, as infection object and name, and as message parameters.
 */
package com.telteno.fspms.api.hostmessage.alerts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.SolrDocumentBuilder

@JsonIgnoreProperties(ignoreUnknown = true)
class AmsiInfection(
    @JsonProperty val infectionName: String,
    @JsonProperty val sha1: String?,
    @JsonProperty val appName: String?,
    @JsonProperty val contentName: String?,
    @JsonProperty val path: String?,
) : AlertData, InfectionData {

    override fun getFields(builder: SolrDocumentBuilder) {
        builder.field(AlertField.INFECTION_NAME, this.infectionName)
        // The path is indexed as the application path and sha1 as the application hash.
        builder.field(AlertField.APP_PATH, this.path)
        builder.field(AlertField.APP_HASH, this.sha1)
        builder.field(AlertField.APPLICATION, this.appName)
        builder.field(AlertField.CONTENT_NAME, this.contentName)
    }

    override fun infectionObject() = path

    override fun infectionName() = infectionName

    /**
     * Parameters come in the order appName, contentName, path, infectionName, and null entries
     * stay null.
     */
    override fun getMessageParams(): Array<String?> {
        return arrayOf(appName, contentName, path, infectionName)
    }
}
