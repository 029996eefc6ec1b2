/*
 * Base for event log entries: a timestamp plus an entry type.
 */
package com.telteno.fspms.service.eventlog

abstract class EventLogEntry(
    open val timestamp: Long,
    open val type: EventLogEntryType,
)
