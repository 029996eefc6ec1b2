/*
 * Registers generator beans for archive processing under manual Exchange storage protection. Every
 * key shares the prefix windows.microsoft.exchange.storage_protection.manual.archive_processing.
 * On/off style settings such as enabled, detection and quarantine use RawJsonGenerator, the
 * nesting limit uses IntegerGenerator, the three actions use StringGenerator, and the file lists
 * use EssMatchListGenerator. Bean names come from the method names and must stay distinct from
 * those in the sibling storage protection configurations, which use the same name prefix.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.storage_protection

import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class StorageArchiveProcessingSettings {

    @Bean
    fun storageArchiveProcessingEnabled() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.enabled")

    /**
     * The included and excluded lists are two beans of the same type, told apart only by their
     * keys and bean names.
     */
    @Bean
    fun storageIncludedForArchiveProcessing() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.included")

    @Bean
    fun storageExcludedForArchiveProcessing() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.excluded")

    @Bean
    fun storageMaxNestedArchives() =
        IntegerGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.max_nested_archives")

    /**
     * Each action key ends in action_on_ followed by the condition it answers: reaching the nested
     * archive limit, password protection, or archives holding disallowed files.
     */
    @Bean
    fun storageMaxNestedAction() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.action_on_max_nested_archives")

    @Bean
    fun storagePasswordProtectedArchivesAction() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.action_on_password_protected_archives")

    @Bean
    fun storageDetectDisallowedFilesInsideArchive() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.detect_disallowed_files_inside_archives")

    /**
     * Keyed disallowed_files, the term shared by the detect flag above and the action key below.
     */
    @Bean
    fun storageArchiveProcessingDisallowedFiles() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.disallowed_files")


    @Bean
    fun storageActionOrArchivesWithDisallowedFiles() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.action_on_archives_with_disallowed_files")

    @Bean
    fun storageArchiveProcessingQuarantine() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.archive_processing.quarantine")

}
