/*
 * Reports the feature as used when the search_queries table holds at least one row.
 */
package com.telteno.fspms.statistics.collector.features

import com.telteno.fspms.db.DbOperations

internal class DataMiningFeature(private val dbOperations: DbOperations) : PmFeature {

    /**
     * A null count compares below 0L, so it reads as unused.
     */
    override fun isUsed(): Boolean =
            compareValues(dbOperations.queryForObject("SELECT COUNT(*) FROM search_queries", Long::class.java), 0L) > 0
}
