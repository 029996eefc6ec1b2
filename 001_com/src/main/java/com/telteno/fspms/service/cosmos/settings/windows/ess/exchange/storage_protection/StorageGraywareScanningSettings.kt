/*
 * Registers generator beans for grayware scanning under manual Exchange storage protection, keyed
 * beneath windows.microsoft.exchange.storage_protection.manual.grayware_scanning. It has the same
 * shape as the attachment and virus scanning configurations. RawJsonGenerator handles the enabled
 * and quarantine settings, and EssMatchListGenerator handles the exclusion list and the list of
 * grayware not to quarantine. A two-key EssNotificationGenerator builds the replacement template.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.storage_protection

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class StorageGraywareScanningSettings {

    @Bean
    fun storageGraywareScanningEnabled() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.grayware_scanning.enabled")

    /**
     * The only StringGenerator in this class; the grayware action is a single string key.
     */
    @Bean
    fun storageGraywareScanningAction() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.grayware_scanning.action")

    @Bean
    fun storageExcludedGraywareScanning() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.grayware_scanning.exclusion_list")

    @Bean
    fun storageGraywareScanningQuarantine() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.grayware_scanning.quarantine")

    @Bean
    fun storageGraywareScanningNotQuarantine() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.grayware_scanning.do_not_quarantine_these_grayware")

    /**
     * Same two-key order as the other storage replacement templates: the .id key first, the base
     * key second.
     */
    @Bean
    fun storageGraywareScanningReplacementTemplate() =
        EssNotificationGenerator(
            "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.replacement_template.id",
            "windows.microsoft.exchange.storage_protection.manual.grayware_scanning.replacement_template"
        )
}
