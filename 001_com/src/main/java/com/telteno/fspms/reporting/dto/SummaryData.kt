/*
 * Carries the dashboard summary sent as JSON: host counts keyed by state and by issue type, plus
 * two report tables, with snake_case property names fixed by @JsonProperty.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

data class SummaryData(
        @JsonProperty("hosts_by_state")
        val hostsByState: Map<HostState, Long>,
        @JsonProperty("hosts_by_issues")
        val hostsByIssues: Map<HostIssueType, Long>,
        @JsonProperty("top_infections")
        val topInfections: ReportTable,
        @JsonProperty("top_discovered_updates")
        val topDiscoveredUpdates: ReportTable
) : Serializable {
    companion object {
        private const val serialVersionUID = -2375634L
    }
}
