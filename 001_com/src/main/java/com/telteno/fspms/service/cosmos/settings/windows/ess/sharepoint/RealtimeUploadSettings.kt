/*
 * Builds the upload counterpart of the SharePoint download configuration: one Spring bean per
 * setting under windows.microsoft.sharepoint.realtime.upload, using the same 18 key suffixes and
 * the same generator class for each suffix. Every bean is built from its key alone, and the class
 * keeps no fields, so the beans have no shared state and no required order. Changing a generator
 * type or key here without changing its download twin makes the two directions diverge.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.sharepoint

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class RealtimeUploadSettings {
    @Bean
    fun uploadUseFtr() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.upload.use_ftr")

    @Bean
    fun uploadFtrExclusions() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.ftr_exclusions")

    @Bean
    fun uploadVirusScanningEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.upload.virus_scanning.enabled")

    @Bean
    fun uploadVirusScanningIncluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.virus_scanning.included")

    @Bean
    fun uploadVirusScanningExcluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.virus_scanning.excluded")

    @Bean
    fun uploadVirusScanningExclusionList() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.virus_scanning.exclusion_list")

    @Bean
    fun uploadVirusScanningNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.virus_scanning.notify_administrator")

    @Bean
    fun uploadGraywareScanningEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.upload.grayware_scanning.enabled")

    @Bean
    fun uploadGraywareScanningAction() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.grayware_scanning.action")

    @Bean
    fun uploadGraywareScanningExclusionList() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.grayware_scanning.exclusion_list")

    @Bean
    fun uploadGraywareScanningNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.grayware_scanning.notify_administrator")

    @Bean
    fun uploadArchiveProcessingEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.enabled")

    @Bean
    fun uploadArchiveProcessingIncluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.included")

    @Bean
    fun uploadArchiveProcessingExcluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.excluded")

    @Bean
    fun uploadArchiveProcessingMaxNestedArchives() = IntegerGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.max_nested_archives")

    @Bean
    fun uploadArchiveProcessingActionOnMaxNestedArchives() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.action_on_max_nested_archives")

    @Bean
    fun uploadArchiveProcessingActionOnPasswordProtectedArchives() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.action_on_password_protected_archives")

    @Bean
    fun uploadArchiveProcessingNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.upload.archive_processing.notify_administrator")
}
