/*
 * Moves scheduled-task policy rows onto a separate ".old" OID, then converts each row's JSON into
 * a ScanningSettings item. run repoints the rows from the target OID to
 * STORAGE_SCHEDULED_SCANNING_OLD, the OID passed in the constructor array, before calling
 * super.run, so the base step sees them under that OID. extractItem parses the first column as a
 * ScheduledTask and copies its fields across, keeping only the names of mailboxes.
 */
package com.telteno.fspms.db.migration.ess

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.getOidId
import com.telteno.fspms.db.migration.getOrCreateOidId
import com.telteno.fspms.db.migration.ess.entity.ScanningSettings
import com.telteno.fspms.db.migration.ess.entity.ScheduledTask
import org.springframework.jdbc.core.JdbcOperations

class MigrateScheduledTasksToScanningSettings : AbstractTableMigrationStep<ScanningSettings>(
    "windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks",
    arrayOf(STORAGE_SCHEDULED_SCANNING_OLD)
) {
    override val cleanUpNeeded: Boolean = true

    override fun run(jdbcOperations: JdbcOperations) {
        // getOrCreateOidId ensures the old OID has an id even if it was never registered, so the
        // UPDATE always has a value to write.
        val oldOidId = getOrCreateOidId(jdbcOperations, STORAGE_SCHEDULED_SCANNING_OLD)
        // This can be null when the target OID is not registered, in which case there are no rows
        // to move.
        val oidId = getOidId(jdbcOperations, "windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks")

        if (oidId != null) {
            // This must run before super.run so the rows are already filed under the old OID.
            jdbcOperations.update("UPDATE policy_table_rows SET oid_id = ? WHERE oid_id = ?", oldOidId, oidId)
        }

        super.run(jdbcOperations)
    }

    override fun extractItem(oid: String, rowValues: List<String>): ScanningSettings? {
        // JSON that cannot be parsed returns null for that row instead of throwing.
        val scheduledTask: ScheduledTask = JsonUtils.fromJsonQuietly(rowValues[0], ScheduledTask::class.java) ?: return null
        // ScanningSettings stores mailboxes as plain name strings, so every other mailbox field is
        // dropped.
        val includedMailboxes = scheduledTask.includedMailboxes.map { it.name }
        val excludedMailboxes = scheduledTask.excludedMailboxes.map { it.name }

        return ScanningSettings(
            id = scheduledTask.id,
            enabled = scheduledTask.enabled,
            name = scheduledTask.name,
            frequency = scheduledTask.frequency,
            firstStartTime = scheduledTask.firstStartTime,
            processMailboxes = scheduledTask.processMailboxes,
            includedMailboxes = includedMailboxes,
            excludedMailboxes = excludedMailboxes,
            processPublicFolders = scheduledTask.processPublicFolders,
            includedFolders = scheduledTask.includedFolders,
            excludedFolders = scheduledTask.excludedFolders,
            incrementalScanning = scheduledTask.incrementalScanning,
            testMode = scheduledTask.testMode,
            useFtr = scheduledTask.useFtr,
            maxNestedMessages = scheduledTask.maxNestedMessages,
            attachmentFiltering = scheduledTask.attachmentFiltering,
            virusScanning = scheduledTask.virusScanning,
            archiveProcessing = scheduledTask.archiveProcessing,
            graywareScanning = scheduledTask.graywareScanning
        )
    }
}
