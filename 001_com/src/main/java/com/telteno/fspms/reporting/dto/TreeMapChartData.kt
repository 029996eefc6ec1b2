/*
 * Wraps the top-level list of tree-map chart nodes for serialization.
 */
package com.telteno.fspms.reporting.dto

import java.io.Serializable

data class TreeMapChartData(val data: List<TreeMapChartItem>) : Serializable
