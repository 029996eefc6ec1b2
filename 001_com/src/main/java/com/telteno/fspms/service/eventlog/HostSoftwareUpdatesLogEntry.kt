/*
 * Event log record tying a host and update id to a timestamp and entry type. A null installation
 * result is left out of the JSON.
 */
package com.telteno.fspms.service.eventlog

import com.fasterxml.jackson.annotation.JsonInclude
import com.telteno.psp.service.su.InstallationResult

data class HostSoftwareUpdatesLogEntry(
        val hostId: Long,
        val updateId: Int,
        override val timestamp: Long,
        override val type: EventLogEntryType,
        @JsonInclude(JsonInclude.Include.NON_NULL)
        val installationResult: InstallationResult? = null
) : EventLogEntry(timestamp, type)
