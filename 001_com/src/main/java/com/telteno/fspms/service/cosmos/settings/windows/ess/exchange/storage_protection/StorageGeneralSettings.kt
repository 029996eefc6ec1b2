/*
 * Registers generator beans for the top-level manual Exchange storage protection settings. These
 * cover which mailboxes and public folders to process, scan modes, the nested message limit, admin
 * credentials and the scan schedule. Most keys sit directly under
 * windows.microsoft.exchange.storage_protection.manual. The mailbox and folder lists use
 * TableGenerator with EssMailbox or EssFolder rows, the mode settings use RawJsonGenerator, and
 * the ftr exclusions use EssMatchListGenerator. The scheduled scanning bean is the only one built
 * without a key.
 */
package com.telteno.fspms.service.cosmos.settings.windows.ess.exchange.storage_protection

import com.telteno.fspms.api.ess.EssFolder
import com.telteno.fspms.api.ess.EssMailbox
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import com.telteno.fspms.service.cosmos.generators.custom.EssMatchListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.ExchangeScheduledTaskGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class StorageGeneralSettings {
    @Bean
    fun storageProcessMailboxes() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.process_mailboxes")

    /**
     * The included and excluded mailbox tables share the EssMailbox row type and differ only by
     * key.
     */
    @Bean
    fun storageIncludedMailboxes() =
        TableGenerator("windows.microsoft.exchange.storage_protection.manual.included_mailboxes", EssMailbox::class.java)

    @Bean
    fun storageExcludedMailboxes() =
        TableGenerator("windows.microsoft.exchange.storage_protection.manual.excluded_mailboxes", EssMailbox::class.java)

    @Bean
    fun storageProcessPublicFolders() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.process_public_folders")

    /**
     * The folder tables mirror the mailbox tables above but use EssFolder as the row type.
     */
    @Bean
    fun storageIncludedFolders() =
        TableGenerator("windows.microsoft.exchange.storage_protection.manual.included_folders", EssFolder::class.java)

    @Bean
    fun storageExcludedFolders() =
        TableGenerator("windows.microsoft.exchange.storage_protection.manual.excluded_folders", EssFolder::class.java)

    @Bean
    fun storageIncrementalScanning() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.incremental_scanning")

    @Bean
    fun storageTestMode() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.test_mode")

    @Bean
    fun storageUseFtr() =
        RawJsonGenerator("windows.microsoft.exchange.storage_protection.manual.use_ftr")

    /**
     * The ftr exclusions form a match list kept as its own bean, apart from the use_ftr setting
     * above.
     */
    @Bean
    fun storageFtrExclusions() =
        EssMatchListGenerator("windows.microsoft.exchange.storage_protection.manual.ftr_exclusions")

    @Bean
    fun maxNestedMessages() =
        IntegerGenerator("windows.microsoft.exchange.storage_protection.manual.max_nested_messages")

    @Bean
    fun storageAdminUserCredentials() =
        StringGenerator("windows.microsoft.exchange.storage_protection.manual.admin_user_credentials")

    /**
     * Unlike every other bean in this class, no key is passed here. Any key this generator reads
     * is therefore set inside ExchangeScheduledTaskGenerator, not in this method.
     */
    @Bean
    fun storageScheduledScanning() =
        ExchangeScheduledTaskGenerator()
}
