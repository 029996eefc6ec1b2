/*
 * Holds one response page: incidents come from the data array, and paging stays an untyped map
 * that may be null.
 */
package com.telteno.fspms.service.rdr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class RdrIncidentListResponse(
    @JsonProperty("data") val incidents: List<RdrIncident>,
    @JsonProperty("paging") val paging: Map<String, Any>?
)
