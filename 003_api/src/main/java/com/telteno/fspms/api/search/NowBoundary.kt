package com.telteno.fspms.api.search

/**
 * Represents the low border of a time stamp as a value 'now'.
 * It is transformed into `NOW` in the Solr query.
 */
object NowBoundary : TimeRangeBoundary {
    /**
     * The bound is evaluated by Solr at query time.
     */
    override val lowerBoundSolrQuery: String
        get() = "NOW"
}
