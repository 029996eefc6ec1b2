/*
 * Turns the controller's optional period and row count parameters into required values, throwing
 * BadRequestException when they are missing or unrecognised; JvmName fixes the facade class name.
 */
@file:JvmName("WebReportingControllerKt")

package com.telteno.fspms.reporting.controller

import com.telteno.fspms.api.reporting.ReportPeriod
import com.telteno.fspms.api.search.InfiniteBoundary
import com.telteno.fspms.api.search.RelativeBoundary
import com.telteno.fspms.api.search.RelativeBoundaryType
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.hostinterface.exceptions.BadRequestException

internal fun getTimeRange(period: String?): TimeRange {
    // The period string must equal a ReportPeriod id exactly. A null period gives the
    // missing-parameter error, and an unknown value gives an error naming that value.
    return period?.let { periodValue ->
        ReportPeriod.values().find { it.id == periodValue }
                ?.let {
                    when (it) {
                        ReportPeriod.LAST_DAY -> TimeRange(RelativeBoundary(1, RelativeBoundaryType.DAYS))
                        ReportPeriod.LAST_WEEK -> TimeRange(RelativeBoundary(1, RelativeBoundaryType.WEEKS))
                        ReportPeriod.LAST_MONTH -> TimeRange(RelativeBoundary(1, RelativeBoundaryType.MONTHS))
                        // A quarter is three months back from now, for example LAST_QUARTER
                        // becomes RelativeBoundary(3, MONTHS).
                        ReportPeriod.LAST_QUARTER -> TimeRange(RelativeBoundary(3, RelativeBoundaryType.MONTHS))
                        // ALL_TIME has no lower bound.
                        ReportPeriod.ALL_TIME -> TimeRange(InfiniteBoundary)
                    }
                } ?: throw (BadRequestException("No period found for value=$periodValue"))
    } ?: throw(BadRequestException("Required string parameter 'period' is not present"))
}

/**
 * Any non-null value passes unchanged, so zero or negative row counts reach the table service.
 */
internal fun Int?.required() = this ?: throw BadRequestException("Required int parameter 'rowCount' is not present")
