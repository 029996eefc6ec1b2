/*
 * Holds one migrated software-update log record for a host; Jackson leaves installationResult out
 * of the output when it is null.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.annotation.JsonInclude

internal data class MigratedHostSoftwareUpdatesLogEntry(
    val hostId: Long,
    val updateId: Int,
    val timestamp: Long,
    val type: MigratedEventLogEntryType,
    @param:JsonInclude(JsonInclude.Include.NON_NULL) val installationResult: MigratedInstallationResult? = null
)
