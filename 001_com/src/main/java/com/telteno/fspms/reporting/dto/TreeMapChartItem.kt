/*
 * Recursive tree-map node; Jackson omits empty children, so leaf nodes serialize with only key and
 * count.
 */
package com.telteno.fspms.reporting.dto

import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

data class TreeMapChartItem(
        val key: String,
        val count: Long = 0,
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        val children: List<TreeMapChartItem> = emptyList()) : Serializable
