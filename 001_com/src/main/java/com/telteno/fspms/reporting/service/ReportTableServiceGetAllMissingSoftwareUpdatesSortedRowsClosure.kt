/*
 * Gives the primary sort key for report rows: the categoryPriorityIndex of the row's category
 * text.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.categoryPriorityIndex

internal object ReportTableServiceGetAllMissingSoftwareUpdatesSortedRowsClosure : (Map<String, Any>) -> Comparable<*>? {
    /**
     * A row with no category is looked up as the string "null".
     */
    override fun invoke(row: Map<String, Any>): Comparable<*>? =
        row["category"].toString().categoryPriorityIndex
}
