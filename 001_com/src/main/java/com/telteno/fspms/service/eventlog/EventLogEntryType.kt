/*
 * Lists event log entry kinds, each written to JSON as its lowercased name.
 */
package com.telteno.fspms.service.eventlog

import com.fasterxml.jackson.annotation.JsonValue
import java.util.Locale

/**
 * Types of event log entry
 */
enum class EventLogEntryType {
    MISSING_UPDATE_DISCOVERED,
    MISSING_UPDATE_STOPPED_REPORTING,
    UPDATE_INSTALLATION_STATUS_CHANGED,
    UPDATE_INSTALLATION_STATUS_STOPPED_REPORTING,
    HOST_REGISTERED,
    HOST_REMOVED;

    /**
     * Locale.ROOT keeps this locale-independent: HOST_REMOVED gives host_removed.
     */
    @get:JsonValue
    val jsonValue: String
        get() = name.lowercase(Locale.ROOT)
}
