/*
 * Registers generator beans for virus scanning under manual Exchange storage protection, keyed
 * beneath windows.microsoft.exchange.storage_protection.manual.virus_scanning. The enabled,
 * disinfection and quarantine settings use RawJsonGenerator. Four lists use EssMatchListGenerator:
 * included, excluded, exclusion_list and the do-not-quarantine list. The replacement template uses
 * EssNotificationGenerator with two keys.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.storage_protection

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class StorageVirusScanningSettings {

    @Bean
    fun storageVirusScanningEnabled() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.enabled")

    @Bean
    fun storageIncludedVirusScanning() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.included")

    @Bean
    fun storageExcludedVirusScanning() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.excluded")

    /**
     * exclusion_list is a third match list, separate from the excluded key above. Both are
     * EssMatchListGenerator beans, so injection must tell them apart by bean name.
     */
    @Bean
    fun storageExclusionListVirusScanning() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.exclusion_list")

    /**
     * Attempting disinfection is a separate setting from quarantine; the two are independent beans
     * with their own keys.
     */
    @Bean
    fun storageVirusScanningAttemptToDisinfect() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.attempt_to_disinfect")

    @Bean
    fun storageVirusScanningQuarantine() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.quarantine")

    @Bean
    fun storageVirusScanningNotQuarantine() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.virus_scanning.do_not_quarantine_these_infections")

    /**
     * As in the grayware and attachment configurations, the .id key is passed before the
     * template's base key.
     */
    @Bean
    fun storageVirusScanningReplacementTemplate() =
        EssNotificationGenerator(
            "windows.microsoft.exchange.storage_protection.manual.virus_scanning.replacement_template.id",
            "windows.microsoft.exchange.storage_protection.manual.virus_scanning.replacement_template"
        )
}
