package com.telteno.fspms.db.migration

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Event types written by the event log initialization steps; a snapshot of the service's
 * EventLogEntryType so the migrated JSON keeps its shape.
 */
internal enum class MigratedEventLogEntryType {
    /**
     * The names are part of stored JSON; renaming a constant changes the written key.
     */
    MISSING_UPDATE_DISCOVERED,
    UPDATE_INSTALLATION_STATUS_CHANGED;

    /* Written as the lowercase name, e.g. "missing_update_discovered". */
    @JsonValue
    fun key(): String = name.lowercase()
}
