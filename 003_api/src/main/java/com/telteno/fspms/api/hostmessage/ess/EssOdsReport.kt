/*
 * Turns an on-demand scan report, read from snake_case JSON by Jackson, into localized label/value
 * sections for display. EssOdsReport passes end time and source to DisReport, and toPropertyMap
 * builds a statistics section from ScanStatistics and an options section from ScanningSettings.
 * The isRestoreMode flag is passed to every builder. In restore mode it relabels stripped items as
 * restored, and it drops infection counts and most scanning options. The four settings extensions
 * below all emit an "enabled" entry and add detail entries only when enabled. All keys become text
 * through toEntries, which looks each key up as a resource string.
 */
package com.telteno.fspms.api.hostmessage.ess

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.ess.ScanningSettings
import com.telteno.fspms.api.hostmessage.DisReport
import java.util.Map.entry
import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.api.ess.ArchiveProcessing
import com.telteno.fspms.api.ess.AttachmentFiltering
import com.telteno.fspms.api.ess.EssFolder
import com.telteno.fspms.api.ess.GraywareScanning
import com.telteno.fspms.api.ess.VirusScanning
import com.telteno.fspms.api.settings.schema.SettingTypeFactory

/**
 * Unknown JSON fields are ignored, while a missing end_time or source fails deserialization. When
 * is_restore_mode or restore_mode_period is absent, it defaults to false or 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EssOdsReport(
    @JsonProperty(value = "end_time", required = true)
    val endTimePrv: Long,
    @JsonProperty(value = "source", required = true)
    val sourcePrv: String,
    @JsonProperty(value = "scan_statistics", required = false)
    val scanStatistics: ScanStatistics?,
    @JsonProperty(value = "scan_settings", required = false)
    val scanSettings: ScanningSettings?,
    @JsonProperty(value = "is_restore_mode", required = false)
    val isRestoreMode: Boolean = false,
    @JsonProperty(value = "restore_mode_period", required = false)
    val restoreModePeriod: Int = 0
) : DisReport(endTimePrv, sourcePrv) {
    /**
     * Always returns two sections, each a localized heading mapped to a list of entries. A null
     * scanStatistics or scanSettings gives an empty list for its section rather than dropping it.
     * The public-folders note depends on scanSettings, so with null settings no note is shown.
     */
    override fun toPropertyMap() = listOf(
        entry(
            ResourceUtils.getResourceString("statistics"),
            scanStatistics?.toProperties(
                scanSettings?.noPermissionsForScanningFolders() ?: false,
                isRestoreMode
            ) ?: listOf()
        ),
        entry(
            ResourceUtils.getResourceString("options"),
            scanSettings?.toProperties(isRestoreMode) ?: listOf()
        )
    )

    /**
     * Restore runs get their own title key, and all other runs keep the parent's choice.
     */
    override fun getTitleKey() =
        if (isRestoreMode) "title.restore"
        else super.getTitleKey()

    // Restore runs only report restored items, never infections
    override fun canHaveInfections() = !isRestoreMode

    /**
     * Snake-case naming binds JSON "public_folders" to publicFolders. Both folder groups are
     * non-null, so the JSON must contain both.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    data class ScanStatistics(
        val mailboxes: Folders,
        val publicFolders: Folders
    ) {
        /**
         * Holds the counters for one folder group. In restore mode strippedItems is shown under
         * the restoredItems label.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
        data class Folders(
            val elementsToScan: Int,
            val scannedElements: Int,
            val processedItems: Int,
            val infectedItems: Int,
            val graywareItems: Int,
            val suspiciousItems: Int,
            val strippedItems: Int,
            val lastInfectionFound: String,
            val lastTimeInfectionFound: Long
        ) {
            /**
             * A normal run gives seven pairs. A restore run drops infectedItems and
             * suspiciousItems and renames strippedItems, which gives five pairs: elementsToScan,
             * scannedElements, processedItems, graywareItems and restoredItems. Keys are looked up
             * with no prefix, and numbers are shown through toString.
             */
            internal fun toProperties(isRestoreMode: Boolean) =
                listOfNotNull(
                    "elementsToScan" to elementsToScan,
                    "scannedElements" to scannedElements,
                    "processedItems" to processedItems,
                    if (!isRestoreMode) "infectedItems" to infectedItems else null,
                    if (!isRestoreMode) "suspiciousItems" to suspiciousItems else null,
                    "graywareItems" to graywareItems,
                    (if (isRestoreMode) "restoredItems" else "strippedItems") to strippedItems
                ).toEntries()
        }

        /**
         * When public folders lack scanning permission, a localized note entry is placed before
         * the public-folder counters. The mailbox counters never get this note.
         */
        internal fun toProperties(noPermissionsForPublicFolders: Boolean, isRestoreMode: Boolean) = listOf(
            entry(ResourceUtils.getResourceString("mailboxes"), mailboxes.toProperties(isRestoreMode)),
            entry(
                ResourceUtils.getResourceString("publicFolders"),
                (if (noPermissionsForPublicFolders)
                    listOf(entry(ResourceUtils.getResourceString("note"), ResourceUtils.getResourceString("noPermissionsForPublicFolders")))
                else
                    listOf())
                        .plus(publicFolders.toProperties(isRestoreMode))
            )
        )
    }
}

/**
 * These on/off and yes/no labels are looked up once, when this file's top-level properties are
 * first initialized, and are then shared by all the builders below.
 */
private val ON = ResourceUtils.getResourceString("on")
private val OFF = ResourceUtils.getResourceString("off")
private val YES = ResourceUtils.getResourceString("yes")
private val NO = ResourceUtils.getResourceString("no")

/**
 * Builds each resource key by joining the prefix and the pair's key, so prefix "virus." and key
 * "quarantine" looks up "virus.quarantine". The value is turned into text with toString, so a null
 * value becomes the text "null".
 */
private fun List<Pair<String, *>>.toEntries(prefix: String = "") =
    map {
        entry(ResourceUtils.getResourceString(prefix + it.first),
            it.second.toString())
    }

/**
 * True only when public-folder processing resolves to a mode other than DISABLED and the admin
 * credentials are blank or whitespace.
 */
internal fun ScanningSettings.noPermissionsForScanningFolders() =
    processPublicFolders.resolveEnum<ScanningMode>() != ScanningMode.DISABLED && adminUserCredentials.isBlank()

/**
 * Sections skipped by takeIf become null, and listOfNotNull removes them. A restore run keeps four
 * sections: general, mailboxes, public folders and attachment filtering. In that case, general
 * shows only ftr, plus ftrExclusions when FTR is used. The test mode line appears only when
 * testMode is on outside restore mode. The mailbox and public-folder mode text is built from the
 * resolved ScanningMode and the include and exclude lists; folders are given as their paths.
 */
private fun ScanningSettings.toProperties(isRestoreMode: Boolean) =
    listOfNotNull(
        entry(
            ResourceUtils.getResourceString("general"),
            listOfNotNull(
                ("incrementalScanning" to if (incrementalScanning) ON else OFF).takeIf { !isRestoreMode },
                "ftr" to if (useFtr) ON else OFF,
                ("ftrExclusions" to ftrExclusions).takeIf { useFtr },
                ("testMode" to ON).takeIf { testMode && !isRestoreMode },
                ("maxNestedMessages" to maxNestedMessages).takeIf { !isRestoreMode }
            ).toEntries()),
        entry(
            ResourceUtils.getResourceString("mailboxes"),
            listOf(
                "mode" to processMailboxes.resolveEnum<ScanningMode>()
                    .toString(includedMailboxes,
                        excludedMailboxes))
                .toEntries()),
        entry(
            ResourceUtils.getResourceString("publicFolders"),
            listOf(
                "mode" to processPublicFolders.resolveEnum<ScanningMode>()
                    .toString(includedFolders
                        .map(EssFolder::path),
                        excludedFolders
                            .map(EssFolder::path)))
                .toEntries()),
        entry(
            ResourceUtils.getResourceString("attachmentFiltering"),
            attachmentFiltering.toProperties(isRestoreMode)),
        entry(
            ResourceUtils.getResourceString("virusScanning"),
            virusScanning.toProperties()).takeIf { !isRestoreMode },
        entry(
            ResourceUtils.getResourceString("graywareScanning"),
            graywareScanning.toProperties()).takeIf { !isRestoreMode },
        entry(
            ResourceUtils.getResourceString("archiveProcessing"),
            archiveProcessing.toProperties()).takeIf { !isRestoreMode }
    )

/**
 * The enabled entry always comes first and is never filtered. The detail entries with empty text
 * are removed after lookup.
 */
private fun AttachmentFiltering.toProperties(isRestoreMode: Boolean): List<Map.Entry<String, String>> {
    // In restore mode only the included and excluded lists are added. The quarantine details are
    // left out.
    val enabledEntry = listOf("enabled" to if (enabled) YES else NO).toEntries("attachment.")
    return when {
        // A disabled filter reports only its enabled state, whatever the other fields hold.
        !enabled -> enabledEntry
        else ->
            enabledEntry +
                    listOfNotNull(
                        "included" to included,
                        "excluded" to excluded,
                        ("quarantine" to if (quarantine) YES else NO).takeIf { !isRestoreMode },
                        ("do_not_quarantine_these_attachments" to doNotQuarantineTheseAttachments).takeIf { !isRestoreMode },
                        ("replacement_template" to replacementTemplate).takeIf { !isRestoreMode })
                        .toEntries("attachment.")
                        .filterNot { it.value.isEmpty() }
    }
}

/**
 * Virus scanning follows the same enabled-first pattern under the "virus." prefix. This section is
 * only built outside restore mode.
 */
private fun VirusScanning.toProperties(): List<Map.Entry<String, String>> {
    val enabledEntry = listOf("enabled" to if (enabled) YES else NO).toEntries("virus.")
    return when {
        !enabled -> enabledEntry
        else ->
            enabledEntry +
                    listOf(
                        "included" to included,
                        "excluded" to excluded,
                        "quarantine" to if (quarantine) YES else NO,
                        "attempt_to_disinfect" to if (attemptToDisinfect) YES else NO,
                        "do_not_quarantine_these_infections" to doNotQuarantineTheseInfections,
                        "replacement_template" to replacementTemplate)
                        .toEntries("virus.")
                        .filterNot { it.value.isEmpty() }
    }
}

/**
 * The action value is itself used as a resource key, resolved through the SettingTypeFactory class
 * overload, so it is shown as a localized label rather than a raw value.
 */
private fun GraywareScanning.toProperties(): List<Map.Entry<String, String>> {
    val enabledEntry = listOf("enabled" to if (enabled) YES else NO).toEntries("grayware.")
    return when {
        !enabled -> enabledEntry
        else ->
            enabledEntry +
                    listOf(
                        "action" to ResourceUtils.getResourceString(SettingTypeFactory::class.java, action),
                        "exclusion_list" to exclusionList,
                        "quarantine" to if (quarantine) YES else NO,
                        "do_not_quarantine_these_grayware" to doNotQuarantineTheseGrayware,
                        "replacement_template" to replacementTemplate)
                        .toEntries("grayware.")
                        .filterNot { it.value.isEmpty() }
    }
}

/**
 * Archive processing follows the same pattern under the "archive." prefix. Its three action fields
 * are localized through SettingTypeFactory like the grayware action. Empty values are filtered
 * out, but a yes/no flag always yields non-empty text.
 */
private fun ArchiveProcessing.toProperties(): List<Map.Entry<String, String>> {
    val enabledEntry = listOf("enabled" to if (enabled) YES else NO).toEntries("archive.")
    return when {
        !enabled -> enabledEntry
        else ->
            enabledEntry +
                    listOf(
                        "included" to included,
                        "excluded" to excluded,
                        "max_nested_archives" to maxNestedArchives,
                        "action_on_max_nested_archives" to ResourceUtils.getResourceString(SettingTypeFactory::class.java, actionOnMaxNestedArchives),
                        "detect_disallowed_files_inside_archives" to if (detectDisallowedFilesInsideArchives) YES else NO,
                        "disallowed_files" to disallowedFiles,
                        "action_on_archives_with_disallowed_files" to ResourceUtils.getResourceString(SettingTypeFactory::class.java, actionOnArchivesWithDisallowedFiles),
                        "quarantine" to if (quarantine) YES else NO,
                        "action_on_password_protected_archives" to ResourceUtils.getResourceString(SettingTypeFactory::class.java, actionOnPasswordProtectedArchives))
                        .toEntries("archive.")
                        .filterNot { it.value.isEmpty() }
    }
}
