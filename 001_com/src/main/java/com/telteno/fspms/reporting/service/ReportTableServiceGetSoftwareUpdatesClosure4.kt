/*
 * Limits a query to documents whose chosen timestamp field falls inside the given time range.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.Query
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.api.search.filterTime

/**
 * Both values are fixed at construction, so one instance always applies the same field and range.
 */
internal class ReportTableServiceGetSoftwareUpdatesClosure4(private val timestampField: SwupUpdateField, private val timeRange: TimeRange) : (Query) -> Query {
    override fun invoke(query: Query): Query {
        return query.filterTime(timestampField to timeRange)
    }

}
