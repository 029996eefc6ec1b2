/*
 * Sorts search documents so they follow the insertion order of the computed-info map.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchDocument

// Orders documents by the position of their id in infoByDocumentId; unknown ids get -1.
class ReportTableServiceGetDiscoveredSoftwareUpdatesInlinedSortedByClosure(private val infoByDocumentId: LinkedHashMap<String, ReportTableService.SoftwareUpdateComputedInfo>) :
    Comparator<SearchDocument> {
    override fun compare(
        a: SearchDocument,
        b: SearchDocument
    ): Int {
        // indexOfFirst scans the entries in order, so each comparison costs time linear in the map
        // size. An id of -1 sorts before every known id. With keys ["x","y"], an unknown document
        // comes before "x", and "x" comes before "y".
        val index1 = infoByDocumentId.entries.indexOfFirst { it.key == a[CommonField.ID] }
        val index2 = infoByDocumentId.entries.indexOfFirst { it.key == b[CommonField.ID] }

        return compareValues(index1, index2)
    }

}
