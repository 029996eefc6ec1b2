package com.telteno.fspms.api.hostmessage.ess

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.ess.ScanningSettings
import com.telteno.fspms.api.hostmessage.DisReport
import java.util.Map.entry

/**
 * Unknown JSON fields are ignored; end_time and source must be present, while the rest fall back
 * to null, false or zero.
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
     * Two sections, statistics then options, each a resource-string label paired with its rows. A
     * missing scan_statistics or scan_settings yields an empty section rather than dropping it.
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
     * Restore runs use their own title key; other runs keep the one from DisReport.
     */
    override fun getTitleKey() =
        if (isRestoreMode) "title.restore"
        else super.getTitleKey()

    // Restore runs only report restored items, never infections
    override fun canHaveInfections() = !isRestoreMode

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    data class ScanStatistics(
        val mailboxes: Folders,
        val publicFolders: Folders
    ) {
        /**
         * Field names map from snake_case JSON, so elementsToScan reads elements_to_scan.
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
             * Returns five rows in restore mode and seven otherwise. lastInfectionFound and
             * lastTimeInfectionFound are never listed.
             */
            internal fun toProperties(isRestoreMode: Boolean) =
                toEntries(listOfNotNull(
                    "elementsToScan" to elementsToScan,
                    "scannedElements" to scannedElements,
                    "processedItems" to processedItems,
                    if (!isRestoreMode) "infectedItems" to infectedItems else null,
                    if (!isRestoreMode) "suspiciousItems" to suspiciousItems else null,
                    "graywareItems" to graywareItems,
                    (if (isRestoreMode) "restoredItems" else "strippedItems") to strippedItems
                ))
        }

        /**
         * In restore mode infected and suspicious counts are dropped, and strippedItems is shown
         * under the restoredItems label. Section order, and row order within a section, follow
         * list order.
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
