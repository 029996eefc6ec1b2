/*
 * Adds the precomputed bulletin ids and host count to each report row, looked up by the row's
 * document id.
 */
package com.telteno.fspms.reporting.service

internal class ReportTableServiceGetAllMissingSoftwareUpdatesRowsClosure(private val infoByDocumentId: Map<String, ReportTableService.SoftwareUpdateShortComputedInfo>) :
    (Map<String, Any>, String) -> Map<String, Any> {
    override fun invoke(
        row: Map<String, Any>,
        documentId: String
    ): Map<String, Any> {
        // getValue throws if documentId has no entry, so the map must cover every document that
        // becomes a row.
        val info = infoByDocumentId.getValue(documentId)

        // The plus makes a new map. Any "bulletinIds" or "hosts" key already in the row is
        // overwritten, and bulletin ids are joined with ", ".
        return row + listOf(
            "bulletinIds" to info.bulletinIds.joinToString(),
            "hosts" to info.hostCount,
        )
    }

}
