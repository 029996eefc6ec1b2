/*
 * A time range edge rendered as Solr text; by default the upper bound uses the lower-bound text.
 */
package com.telteno.fspms.api.search

import java.io.Serializable

interface TimeRangeBoundary: Serializable {
    val lowerBoundSolrQuery: String
    val upperBoundSolrQuery: String get() = lowerBoundSolrQuery
}
