/*
 * Registers one Spring bean per setting for real-time scanning of SharePoint downloads, each a
 * generator built from a key under windows.microsoft.sharepoint.realtime.download. The keys fall
 * into four groups: use_ftr with its exclusions, virus_scanning, grayware_scanning and
 * archive_processing. Each scanning group has an enabled flag alongside its lists, actions and a
 * notify_administrator value. RealtimeUploadSettings declares the same 18 suffixes under
 * realtime.upload with the same generator class for each, so the two classes line up key for key.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.sharepoint

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class RealtimeDownloadSettings {
    @Bean
    fun downloadUseFtr() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.download.use_ftr")

    @Bean
    fun downloadFtrExclusions() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.ftr_exclusions")

    @Bean
    fun downloadVirusScanningEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.download.virus_scanning.enabled")

    @Bean
    fun downloadVirusScanningIncluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.virus_scanning.included")

    @Bean
    fun downloadVirusScanningExcluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.virus_scanning.excluded")

    @Bean
    fun downloadVirusScanningExclusionList() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.virus_scanning.exclusion_list")

    @Bean
    fun downloadVirusScanningNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.download.virus_scanning.notify_administrator")

    @Bean
    fun downloadGraywareScanningEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.download.grayware_scanning.enabled")

    @Bean
    fun downloadGraywareScanningAction() = StringGenerator("windows.microsoft.sharepoint.realtime.download.grayware_scanning.action")

    @Bean
    fun downloadGraywareScanningExclusionList() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.grayware_scanning.exclusion_list")

    @Bean
    fun downloadGraywareScanningNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.download.grayware_scanning.notify_administrator")

    @Bean
    fun downloadArchiveProcessingEnabled() = RawJsonGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.enabled")

    @Bean
    fun downloadArchiveProcessingIncluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.included")

    @Bean
    fun downloadArchiveProcessingExcluded() = EssMatchListGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.excluded")

    @Bean
    fun downloadArchiveProcessingMaxNestedArchives() = IntegerGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.max_nested_archives")

    @Bean
    fun downloadArchiveProcessingActionOnMaxNestedArchives() = StringGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.action_on_max_nested_archives")

    @Bean
    fun downloadArchiveProcessingActionOnPasswordProtectedArchives() = StringGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.action_on_password_protected_archives")

    @Bean
    fun downloadArchiveProcessingNotifyAdministrator() = StringGenerator("windows.microsoft.sharepoint.realtime.download.archive_processing.notify_administrator")
}
