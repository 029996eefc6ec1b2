/*
 * Envelope holding one incident under the JSON "data" key, unwrapped by getIncident.
 */
package com.telteno.fspms.service.rdr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RdrIncidentResponse(
    @JsonProperty("data") val incident: RdrIncident,
)
