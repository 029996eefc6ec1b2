package com.telteno.fspms.api.search

import java.io.Serializable

data class TimeRange
@JvmOverloads constructor(
        val from: TimeRangeBoundary = InfiniteBoundary,
        val to: TimeRangeBoundary = NowBoundary
) : Serializable {
    // True only for the default bounds, infinite start up to now.
    val allTime: Boolean get() = from == InfiniteBoundary && to == NowBoundary

    // Both ends are inclusive, e.g. "[from TO to]" in Solr range syntax.
    val solrQuery: String get() = "[${from.lowerBoundSolrQuery} TO ${to.upperBoundSolrQuery}]"

    override fun toString(): String = solrQuery
}
