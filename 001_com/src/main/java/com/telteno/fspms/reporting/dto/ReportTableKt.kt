/*
 * Builds ReportTable values for two common cases: a two-column facet table of values and counts,
 * and an empty table with columns supplied by the caller.
 */
@file:JvmName("ReportTableKt")

package com.telteno.fspms.reporting.dto

import com.telteno.common.util.ResourceUtils

/**
 * totalCount equals rows.size, so the facet table counts only the rows it holds. Column headers
 * come from resource strings looked up by key.
 */
fun createFacetReport(name: String, rows: List<Map<String, Any>>) =
         ReportTable(
                 rows = rows,
                 columnTypes = mapOf(
                         "values" to ReportColumnType.ENUM,
                         "count" to ReportColumnType.NUMBER
                 ),
                 totalCount = rows.size.toLong(),
                 name = name,
                 columnNames = mapOf(
                         "values" to ResourceUtils.getResourceString("valuesColumn"),
                         "count" to ResourceUtils.getResourceString("countColumn")
                 )
         )

/**
 * Name and columnNames keep their empty defaults, and the NON_EMPTY annotation leaves columnNames
 * out of JSON.
 */
fun getEmptyReportsTable(columnTypes: Map<String, ReportColumnType>): ReportTable =
        ReportTable(emptyList(), columnTypes, 0)
