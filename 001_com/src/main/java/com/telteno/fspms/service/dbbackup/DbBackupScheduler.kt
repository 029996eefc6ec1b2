/*
 * Once the lifecycle starts, gets the "db_backup" schedule from the schedule factory and gives the
 * executor a status task that calls the backup service's backupQuietly on that schedule.
 */
package com.telteno.fspms.service.dbbackup

import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.fspms.api.dbbackup.BackupService
import com.telteno.fspms.service.scheduling.DbScheduleFactory
import com.telteno.fspms.service.scheduling.Schedule
import com.telteno.fspms.service.scheduling.ScheduledExecutor
import com.telteno.fspms.service.scheduling.StatusTask
import org.springframework.stereotype.Component

@Component
class DbBackupScheduler(
    private val scheduler: ScheduledExecutor,
    private val backupService: BackupService,
    private val scheduleFactory: DbScheduleFactory
) : AbstractSmartLifecycle() {

    override fun doStart() {
        val schedule: Schedule = scheduleFactory.createSchedule("db_backup")
        scheduler.execute(StatusTask { backupService.backupQuietly() }, schedule)
    }
}
