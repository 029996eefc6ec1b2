/*
 * Holds the scan totals of a report, read from snake_case JSON fields.
 */
package com.telteno.fspms.api.hostmessage

import com.fasterxml.jackson.annotation.JsonProperty

data class DisReportDescription(
        @JsonProperty("total_scanned")
        val totalScanned: Long,
        @JsonProperty("total_infected")
        val totalInfected: Int,
        @JsonProperty("not_handled")
        val notHandled: Int
)
