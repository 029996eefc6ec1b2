package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchDocument

/** Orders documents by the position of their id among the entries of the host-count map. */
class ReportTableServiceGetTopInfectionsForWeeklyDigestReportInlinedSortedByClosure(private val alertDocumentIdsToHostCounts: Map<String, Int>) : Comparator<SearchDocument> {
    override fun compare(a: SearchDocument, b: SearchDocument): Int {
        // An id absent from the map gets -1 and sorts first; present ids follow the map's entry
        // iteration order.
        val indexA = alertDocumentIdsToHostCounts.entries.indexOfFirst { it.key == a.get(CommonField.ID) }
        val indexB = alertDocumentIdsToHostCounts.entries.indexOfFirst { it.key == b.get(CommonField.ID) }
        return indexA.compareTo(indexB)
    }
}
