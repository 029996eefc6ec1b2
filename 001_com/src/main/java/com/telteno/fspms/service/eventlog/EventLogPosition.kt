package com.telteno.fspms.service.eventlog

import java.time.LocalDate

/**
 * The defaults, 1970-01-01 and line 0, form FROM_START, the position before any logged line.
 */
data class EventLogPosition(
    val date: LocalDate = LocalDate.of(1970, 1, 1),
    val line: Int = 0,
) {
    companion object {
        val FROM_START = EventLogPosition()
    }
}
