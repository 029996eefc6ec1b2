/*
 * Writes one JSON event per row of missing_software_updates to the host software updates logger,
 * each typed as a discovered missing update. Unlike the installation-results migration, it passes
 * no installation result to the entry.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.JdbcRunnable
import com.telteno.common.json.util.toJson
import com.telteno.fspms.service.eventlog.EventLogConfiguration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

class InitEventsLogWithMissingUpdates : JdbcRunnable {

    override fun run(jdbcOperations: JdbcOperations) {
        val eventLogger: Logger = LoggerFactory.getLogger(
            EventLogConfiguration.HOST_SOFTWARE_UPDATES.loggerName
        )
        jdbcOperations.query("SELECT * FROM missing_software_updates", RowCallbackHandler {
            val hostId = it.getLong("computer_id")
            val updateId = it.getInt("software_update_id")
            // The stored timestamp is carried over as it is, so each event keeps its recorded time
            // rather than the time of the migration.
            val timestamp = it.getLong("timestamp")
            val logEntry = MigratedHostSoftwareUpdatesLogEntry(
                hostId,
                updateId,
                timestamp,
                MigratedEventLogEntryType.MISSING_UPDATE_DISCOVERED
            )
            eventLogger.info(logEntry.toJson())
        })
    }
}
