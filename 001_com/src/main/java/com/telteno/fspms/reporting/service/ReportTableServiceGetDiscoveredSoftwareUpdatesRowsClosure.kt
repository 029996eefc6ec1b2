/*
 * Adds discovery time, joined bulletin ids and host count from the computed info to each report
 * row.
 */
package com.telteno.fspms.reporting.service

internal class ReportTableServiceGetDiscoveredSoftwareUpdatesRowsClosure(private val infoByDocumentId: LinkedHashMap<String, ReportTableService.SoftwareUpdateComputedInfo>) :
    (Map<String, Any>, String) -> Map<String, Any> {
    override fun invoke(
        row: Map<String, Any>,
        documentId: String
    ): Map<String, Any> = infoByDocumentId
        .getValue(documentId).let { info ->
            val discoveryDate = info.firstSeen.time.toString()
            row + listOf(
                "discoveryTime" to discoveryDate,
                "bulletinIds" to info.bulletinIds.joinToString(),
                "hosts" to info.hostCount,
            )
        }
}
