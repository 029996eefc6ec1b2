/*
 * Replays every row of software_update_installation_log as a JSON event on the host software
 * updates logger. Each event is tagged as an installation status change and carries its mapped
 * result. Rows are handled one at a time in the callback, so no list is built up.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.JdbcRunnable
import com.telteno.common.json.util.toJson
import com.telteno.fspms.service.eventlog.EventLogConfiguration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

class InitEventsLogWithInstallationResults : JdbcRunnable {

    override fun run(jdbcOperations: JdbcOperations) {
        val eventLogger: Logger = LoggerFactory.getLogger(
            EventLogConfiguration.HOST_SOFTWARE_UPDATES.loggerName
        )
        jdbcOperations.query("SELECT * FROM software_update_installation_log", RowCallbackHandler {
            val hostId = it.getLong("computer_id")
            val updateId = it.getInt("software_update_id")
            val timestamp = it.getLong("installation_time")
            val installationResultId = it.getInt("installation_result")
            val installationResult = getInstallationResult(installationResultId)

            val logEntry = MigratedHostSoftwareUpdatesLogEntry(
                hostId,
                updateId,
                timestamp,
                MigratedEventLogEntryType.UPDATE_INSTALLATION_STATUS_CHANGED,
                installationResult
            )
            eventLogger.info(logEntry.toJson())
        })
    }

    /**
     * Maps the stored integer to the enum entry with the same id. An unknown id throws
     * IllegalStateException, which propagates out of query and run at that row.
     */
    private fun getInstallationResult(id: Int): MigratedInstallationResult =
        MigratedInstallationResult.values().find { it.id == id } ?: throw IllegalStateException()
}
