/*
 * One host's name, free-form properties, alerts table and missing-updates table, written by
 * Jackson under snake_case JSON keys.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class HostDetails(
    @JsonProperty("host_name") val hostName: String,
    @JsonProperty("host_properties") val properties: Map<String, Any>,
    @JsonProperty("alerts") val alerts: ReportTable,
    @JsonProperty("missing_software_updates") val softwareUpdates: ReportTable
)
