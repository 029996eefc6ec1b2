/*
 * Gives a secondary sort key for report rows: the row's name as text.
 */
package com.telteno.fspms.reporting.service

internal object ReportTableServiceGetAllMissingSoftwareUpdatesSortedRowsClosure2 : (Map<String, Any>) -> Comparable<*>? {
    override fun invoke(row: Map<String, Any>): Comparable<*>? = row["name"].toString()
}
