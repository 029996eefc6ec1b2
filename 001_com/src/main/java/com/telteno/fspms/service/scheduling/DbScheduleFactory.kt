/*
 * Builds schedules for a named job, each pairing a fresh calendar with database storage keyed by
 * that job name, the database's transaction operations and the injected clock.
 */
package com.telteno.fspms.service.scheduling

import com.telteno.fspms.db.DbOperations
import java.time.Clock
import org.springframework.stereotype.Component

@Component
class DbScheduleFactory(private val dbOperations: DbOperations, private val clock: Clock) {

    fun createSchedule(jobName: String) =
            StorageBasedSchedule(SchedulingCalendar(), createScheduleStorage(jobName),
                    dbOperations.transactionOperations, clock)

    fun createScheduleStorage(jobName: String) = DbScheduleStorage(dbOperations, jobName)
}
