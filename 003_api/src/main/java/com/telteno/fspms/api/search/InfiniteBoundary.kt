package com.telteno.fspms.api.search

/**
 * Represents an infinite backward time range border - from the start of time.
 * It is transformed into `*` in the Solr query.
 */
object InfiniteBoundary : TimeRangeBoundary {
    /**
     * Always the open lower bound, never a concrete timestamp.
     */
    override val lowerBoundSolrQuery: String
        get() = "*"
}
