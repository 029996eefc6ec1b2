/*
 * One dataset of a report, in which any mix of chart, facet, table, summary or host payloads may
 * be set. Jackson leaves out null fields and a null or empty facets list, so the JSON carries only
 * the payloads that are present, plus numFound.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonInclude

data class ReportDataSet(
    @JsonInclude(JsonInclude.Include.NON_NULL) val pieChart: PieChartData? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) val treeMapChart: TreeMapChartData? = null,
    @JsonInclude(JsonInclude.Include.NON_EMPTY) val facets: List<ReportTable>? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) val table: ReportTable? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) val summary: SummaryData? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) val hostDetails: HostDetails? = null,
    @JsonInclude(JsonInclude.Include.NON_NULL) val documentType: String? = null,
    val numFound: Long = 0
) {
    /**
     * These constructors pass every nullable field by position, which leaves numFound at its
     * default of 0.
     */
    constructor(table: ReportTable) : this(null, null, null, table, null, null, null)
    constructor(pieChart: PieChartData) : this(pieChart, null, null, null, null, null, null)
    constructor(treeMapChart: TreeMapChartData) : this(null, treeMapChart, null, null, null, null, null)

    /**
     * Search-style dataset: facets and table with a hit count, where type is stored as
     * documentType.
     */
    constructor(
        facets: List<ReportTable>?,
        table: ReportTable?,
        type: String,
        numFound: Long
    ) : this(null, null, facets, table, null, null, type, numFound)
}
