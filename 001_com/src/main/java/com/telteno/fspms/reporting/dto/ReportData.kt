/*
 * A report holds an id and a list of datasets; predefined defaults to true and datasets to an
 * empty list. Each secondary constructor wraps its one payload in a new ReportDataSet, so the
 * report it builds has exactly one dataset.
 */
package com.telteno.fspms.reporting.dto

import java.io.Serializable

data class ReportData(val id: String, val predefined: Boolean = true, val datasets: List<ReportDataSet> = listOf()) :
    Serializable {

    constructor(id: String, table: ReportTable) : this(id, datasets = listOf(ReportDataSet(table)))

    constructor(id: String, pieChart: PieChartData) : this(id, datasets = listOf(ReportDataSet(pieChart)))

    constructor(id: String, treeMapChart: TreeMapChartData) : this(id, datasets = listOf(ReportDataSet(treeMapChart)))

    /**
     * Named arguments are used because ReportDataSet has no single-argument constructor for a
     * summary or host details.
     */
    constructor(id: String, summary: SummaryData) : this(
        id,
        datasets = listOf(ReportDataSet(summary = summary))
    )

    constructor(id: String, hostDetails: HostDetails) : this(
        id,
        datasets = listOf(ReportDataSet(hostDetails = hostDetails))
    )

    companion object {
        private const val serialVersionUID = -6850972L
    }
}
