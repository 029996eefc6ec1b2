/*
 * Pie chart counts keyed by label; sortByCount defaults to true, and the fixed serialVersionUID
 * keeps the class's Java serialization identity stable.
 */
package com.telteno.fspms.reporting.dto

import java.io.Serializable

data class PieChartData(
    val data: Map<String, Long>,
    val sortByCount: Boolean = true
) : Serializable {
    companion object {
        private const val serialVersionUID = -20147L
    }
}
