/*
 * Gives a Long date whole-day bounds for Solr queries, namely the start and end of its day, each
 * formatted by formatToUTC.
 */
package com.telteno.fspms.api.search

import com.telteno.common.util.time.formatToUTC
import com.telteno.common.util.time.getEndOfDay
import com.telteno.common.util.time.getStartOfDay

data class DateBoundary(val date: Long) : TimeRangeBoundary {
    override val lowerBoundSolrQuery: String
        get() = formatToUTC(date.getStartOfDay())
    override val upperBoundSolrQuery: String
        get() = formatToUTC(date.getEndOfDay())
}
