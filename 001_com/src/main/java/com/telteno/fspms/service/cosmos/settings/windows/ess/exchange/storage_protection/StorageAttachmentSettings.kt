/*
 * Registers generator beans for attachment filtering under manual Exchange storage protection,
 * each keyed beneath windows.microsoft.exchange.storage_protection.manual.attachment_filtering.
 * The enabled and quarantine settings use RawJsonGenerator. The included, excluded and
 * do-not-quarantine lists use EssMatchListGenerator, and the replacement template uses
 * EssNotificationGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.storage_protection

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssNotificationGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class StorageAttachmentSettings {
    @Bean
    fun storageAttachmentFilteringEnabled() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.attachment_filtering.enabled")

    @Bean
    fun storageIncludedAttachments() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.attachment_filtering.included")

    @Bean
    fun storageExcludedAttachments() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.attachment_filtering.excluded")

    @Bean
    fun storageAttachmentQuarantine() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.attachment_filtering.quarantine")

    /**
     * A match list separate from the included and excluded ones, keyed
     * do_not_quarantine_these_attachments.
     */
    @Bean
    fun storageAttachmentNotQuarantine() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.attachment_filtering.do_not_quarantine_these_attachments")

    /**
     * Passes two keys, the .id key first and the template's base key second. This is the reverse
     * of the base-first order used for the released message template in the general Exchange
     * settings.
     */
    @Bean
    fun storageAttachmentReplacementTemplate() =
        EssNotificationGenerator(
            "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.replacement_template.id",
            "windows.microsoft.exchange.storage_protection.manual.attachment_filtering.replacement_template"
        )
}
