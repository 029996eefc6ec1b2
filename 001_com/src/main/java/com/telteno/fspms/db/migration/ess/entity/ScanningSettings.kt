/*
 * Holds one scanning profile whose constructor properties map to snake_case JSON names, e.g.
 * firstStartTime to first_start_time. It carries mailbox and public folder selections, scan flags
 * and nested filtering settings; renaming and cloning produce copies, and applicability is decided
 * by the enabled flag alone.
 */
package com.telteno.fspms.db.migration.ess.entity

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.fspms.db.migration.Profile

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class ScanningSettings(
    override var id: String,
    val enabled: Boolean,
    override val name: String,

    val frequency: String,
    val firstStartTime: Long,

    val processMailboxes: String,
    val includedMailboxes: List<String>,
    val excludedMailboxes: List<String>,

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
    val graywareScanning: GraywareScanning,
) : Profile<ScanningSettings>() {

    override fun getColumnVisualRepresentations(): List<String> = emptyList()

    /**
     * The clone keeps the same id and every setting; only the name differs from this instance.
     */
    override fun cloneProfile(cloneName: String): ScanningSettings = copy(name = cloneName)

    override fun withName(name: String): ScanningSettings = copy(name = name)

    /**
     * The oid argument is not consulted, so every oid gets the same answer.
     */
    override fun isApplicableFor(oid: String): Boolean {
        return enabled
    }
}
