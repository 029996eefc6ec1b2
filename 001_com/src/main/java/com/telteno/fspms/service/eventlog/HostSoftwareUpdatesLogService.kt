/*
 * Turns missing-update and installation-status events into host software update log entries, one
 * per host and update id, written through the factory-supplied event log service. Both listeners
 * run asynchronously. Added and updated statuses keep the event's own timestamps, while removals
 * are stamped with the injected clock's current time. lastPosition and updateLastPosition keep the
 * log's read position in system configuration.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.service.eventlog.init.EventLogServiceFactory
import com.telteno.fspms.service.search.SearchServiceSetting
import com.telteno.psp.backend.missingupdates.MissingUpdateChangedEvent
import com.telteno.psp.backend.missingupdates.UpdateInstallationStatus
import com.telteno.psp.backend.missingupdates.UpdateInstallationStatusEvent
import java.time.Clock
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class HostSoftwareUpdatesLogService(
        eventLogServiceFactory: EventLogServiceFactory,
        private val systemConfig: SystemConfig,
        private val clock: Clock
) : AbstractEventsLogReader<HostSoftwareUpdatesLogEntry>() {
    override val logger: Logger = LoggerFactory.getLogger(HostSoftwareUpdatesLogService::class.java)

    override val eventLogService: EventLogService<HostSoftwareUpdatesLogEntry> = eventLogServiceFactory.getSoftwareUpdatesService()

    @Async
    @EventListener
    fun missingUpdatesChanged(event: MissingUpdateChangedEvent) {
        // Each added update brings its own timestamp, so a host with updates 5 and 7 yields two
        // DISCOVERED entries carrying those two times.
        event.added.forEach { (hostId, updates) ->
            updates.forEach { (updateId, timestamp) ->
                eventLogService.log(HostSoftwareUpdatesLogEntry(hostId, updateId, timestamp,
                        EventLogEntryType.MISSING_UPDATE_DISCOVERED))
            }
        }
        // Removals only carry update ids, so each entry gets clock.millis() taken when the event
        // is handled.
        event.removed.forEach { (hostId, updateIds) ->
            updateIds.forEach { updateId ->
                eventLogService.log(HostSoftwareUpdatesLogEntry(hostId, updateId, clock.millis(),
                        EventLogEntryType.MISSING_UPDATE_STOPPED_REPORTING))

            }
        }
    }

    @Async
    @EventListener
    fun installationStatusChanged(event: UpdateInstallationStatusEvent) {
        // Added and updated statuses share one path and both log as
        // UPDATE_INSTALLATION_STATUS_CHANGED, so the log cannot tell them apart.
        event.added.forEach { (hostId, statuses) -> logInstallationStatusChanged(hostId, statuses) }
        event.updated.forEach { (hostId, statuses) -> logInstallationStatusChanged(hostId, statuses) }
        event.removed.forEach { (hostId, updateIds) -> logInstallationStatusRemoved(hostId, updateIds) }
    }

    private fun logInstallationStatusChanged(hostId: Long, statuses: List<UpdateInstallationStatus>) {
        statuses.forEach { (updateId, timestamp, installationResult) ->
            val logEntry = HostSoftwareUpdatesLogEntry(
                    hostId, updateId, timestamp,
                    EventLogEntryType.UPDATE_INSTALLATION_STATUS_CHANGED,
                    installationResult)
            eventLogService.log(logEntry)
        }
    }

    private fun logInstallationStatusRemoved(hostId: Long, updateIds: List<Int>) {
        updateIds.forEach { updateId ->
            eventLogService.log(HostSoftwareUpdatesLogEntry(
                    hostId, updateId, clock.millis(),
                    EventLogEntryType.UPDATE_INSTALLATION_STATUS_STOPPED_REPORTING))
        }
    }

    override fun updateLastPosition(logPosition: EventLogPosition) {
        // Writes the position as JSON under the same setting that lastPosition reads back.
        systemConfig.setSetting(SearchServiceSetting.HOST_SOFTWARE_UPDATES_LOG_POSITION, logPosition.toJson())
    }

    override val lastPosition: EventLogPosition
        get() {
            // If the setting is absent, reading falls back to FROM_START, the beginning of the
            // log.
            return systemConfig.getSetting(SearchServiceSetting.HOST_SOFTWARE_UPDATES_LOG_POSITION)?.run {
                JsonUtils.fromJson(this,
                        EventLogPosition::class.java)
            } ?: EventLogPosition.FROM_START
        }
}
