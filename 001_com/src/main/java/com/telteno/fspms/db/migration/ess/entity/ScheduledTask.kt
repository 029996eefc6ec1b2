/*
 * Holds the configuration of a scheduled scan task as an immutable data class that Jackson reads
 * and writes under snake_case keys. It fulfils the Profile contract by returning renamed copies
 * rather than changing itself. Whether it applies depends only on its enabled flag, and it
 * supplies no column values for display.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.fspms.db.migration.Profile

/**
 * Each property maps to a snake_case JSON key, so firstStartTime is read and written as
 * first_start_time.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class ScheduledTask(
        override var id: String,
        val enabled: Boolean,
        override val name: String,
        val frequency: String,
        val firstStartTime: Long,
        val processMailboxes: String,
        val includedMailboxes: List<EssMailbox>,
        val excludedMailboxes: List<EssMailbox>,
        val processPublicFolders: String,
        val includedFolders: List<EssFolder>,
        val excludedFolders: List<EssFolder>,
        val incrementalScanning: Boolean,
        val testMode: Boolean,
        val useFtr: Boolean,
        val maxNestedMessages: Int,
        val attachmentFiltering: AttachmentFiltering,
        val virusScanning: VirusScanning,
        val archiveProcessing: ArchiveProcessing,
        val graywareScanning: GraywareScanning
) : Profile<ScheduledTask>() {
    /**
     * The copy changes only the name and keeps the same id; copy is shallow, so the mailbox and
     * folder lists are shared with the original.
     */
    override fun cloneProfile(cloneName: String): ScheduledTask {
        return copy(name = cloneName)
    }

    override fun withName(name: String): ScheduledTask {
        return copy(name = name)
    }

    // Applies to any target as long as the task is enabled
    override fun isApplicableFor(oid: String): Boolean {
        return enabled
    }

    /**
     * An empty list means this task exposes no column values.
     */
    override fun getColumnVisualRepresentations(): List<String> {
        return emptyList()
    }
}
