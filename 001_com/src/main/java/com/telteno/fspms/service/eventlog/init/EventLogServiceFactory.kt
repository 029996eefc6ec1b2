/*
 * Hands out event log services that all share the data path injected from the dataPath property,
 * so callers only choose a configuration and an entry type. The two no-argument getters fix that
 * pair for host audit logs and software update logs.
 */
package com.telteno.fspms.service.eventlog.init

import com.telteno.fspms.service.eventlog.EventLogConfiguration
import com.telteno.fspms.service.eventlog.EventLogEntry
import com.telteno.fspms.service.eventlog.EventLogService
import com.telteno.fspms.service.eventlog.HostAuditLogEntry
import com.telteno.fspms.service.eventlog.HostSoftwareUpdatesLogEntry
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component

@Component
class EventLogServiceFactory (@Value("\${dataPath}") private val dataPath: String) {

    /**
     * Each call builds a new EventLogService, and nothing is cached here.
     */
    fun <E : EventLogEntry> getEventLogService(config: EventLogConfiguration, entryType: Class<E>): EventLogService<E> {
        return EventLogService(dataPath, config, entryType)
    }

    fun getHostAuditService(): EventLogService<HostAuditLogEntry> {
        return getEventLogService(EventLogConfiguration.HOST_AUDIT_ENTRIES, HostAuditLogEntry::class.java)
    }

    fun getSoftwareUpdatesService(): EventLogService<HostSoftwareUpdatesLogEntry> {
        return getEventLogService(EventLogConfiguration.HOST_SOFTWARE_UPDATES, HostSoftwareUpdatesLogEntry::class.java)
    }

}
