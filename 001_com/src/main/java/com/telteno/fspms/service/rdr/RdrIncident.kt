/*
 * Models one incident as Jackson reads it from JSON and turns it into a readable text summary;
 * visibleValue chains the addNotEmpty extension to collect key=value pairs, then appends category
 * and host lines.
 */
package com.telteno.fspms.service.rdr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are dropped, and deserialization fails if id, incident_key or severity is
 * missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RdrIncident(
    @JsonProperty("id", required = true) val id: String,
    @JsonProperty("incident_key", required = true) val key: String,
    @JsonProperty("name") val name: String?,
    @JsonProperty("status") val status: String?,
    @JsonProperty("resolution") val resolution: String?,
    @JsonProperty("created") val created: String?,
    @JsonProperty("updated") val updated: String?,
    @JsonProperty("severity", required = true) val severity: String,
    @JsonProperty("confidence") val confidence: String?,
    @JsonProperty("risk") val risk: String?,
    @JsonProperty("criticality") val criticality: String?,
    @JsonProperty("categories") val categories: List<String>,
    @JsonProperty("hosts") val hosts: List<AffectedHost>
) {
    fun visibleValue(): String {
        // For example, id 1, key K, name Scan and a blank status give ID=1,key=K,name=Scan,
        // followed by severity and any other non-blank fields.
        var value =
            mutableListOf("ID=$id", "key=$key")
                .addNotEmpty("name", this.name)
                .addNotEmpty("status", this.status)
                .addNotEmpty("resolution", this.resolution)
                .addNotEmpty("created", this.created)
                .addNotEmpty("updated", this.updated)
                .addNotEmpty("severity", this.severity)
                .addNotEmpty("confidence", this.confidence)
                .addNotEmpty("risk", this.risk)
                .addNotEmpty("criticality", this.criticality)
                .joinToString(",")

        if (categories.isNotEmpty()) {
            value += "\ncategories: " + categories.joinToString(",")
        }
        if (hosts.isNotEmpty()) {
            // Each host is rendered by its own toString, with :: between hosts.
            value += "\nhosts: " + hosts.joinToString("::")
        }
        return value
    }

    /**
     * Returns the receiver so calls can chain; a null or blank value adds nothing.
     */
    fun MutableList<String>.addNotEmpty(name: String, value: String?): MutableList<String> {
        if (!value.isNullOrBlank()) {
            add("$name=$value")
        }
        return this
    }
}
