/*
 * Adds the joined bulletin ids and host count to each report row. It uses the same lookup as the
 * discovered-updates rows, but adds no discovery time.
 */
package com.telteno.fspms.reporting.service

internal class ReportTableServiceGetInstalledSoftwareUpdatesRowsClosure(private val infoByDocumentId: LinkedHashMap<String, ReportTableService.SoftwareUpdateComputedInfo>) :
    (Map<String, Any>, String) -> Map<String, Any> {

    /**
     * getValue throws for a document id missing from the map.
     */
    override fun invoke(
        row: Map<String, Any>,
        documentId: String
    ): Map<String, Any> = infoByDocumentId
        .getValue(documentId).let { info ->
            row + listOf(
                "bulletinIds" to info.bulletinIds.joinToString(),
                "hosts" to info.hostCount
            )
        }

}
