/*
 * Declares the Windows browsing-protection beans, covering reputation checks, search-result
 * options, site lists, content categories and banking protection. Three enabled flags use
 * BrowsingProtectionEnabledGenerator, each given a Supplier of Mibs along with its identifier and
 * key. Yes/no options use ValueMappingGenerator with ONE_IS_TRUE, or a plain RawJsonGenerator with
 * a key alone. Privacy-protected sites use ArrayGenerator, with properties defined by position.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.api.mib.Mibs
import com.telteno.fspms.oneclient.service.CosmosSchema
import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE_WRITER
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.custom.AllowedCategoriesGenerator
import com.telteno.fspms.service.cosmos.generators.custom.BrowsingProtectionEnabledGenerator
import com.telteno.fspms.service.cosmos.generators.custom.SitesGenerator
import java.util.function.Supplier
import org.springframework.beans.factory.BeanFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class BrowsingProtectionSettings {
    /**
     * Receives its Supplier parameters from the Spring context. mibs is handed on as a Supplier,
     * so the generator gets a way to obtain Mibs rather than a value fetched here.
     */
    @Bean
    fun reputationBasedProtectionEnabled(
        mibs: Supplier<Mibs>,
        cosmosSchema: Supplier<CosmosSchema>,
    ) =
        BrowsingProtectionEnabledGenerator("1.3.6.1.4.1.2213.61.1.10.1", "windows.browsing_protection.enabled", mibs)

    /**
     * Each of these three options pairs an identifier and key with ONE_IS_TRUE.
     */
    @Bean
    fun showLinkReputationsInSearchResults() =
        ValueMappingGenerator(
            "1.3.6.1.4.1.2213.61.1.10.5.2", "windows.browsing_protection.show_link_reputations_on_search_results",
            ONE_IS_TRUE
        )

    @Bean
    fun doNotInterruptActiveConnections() =
        ValueMappingGenerator(
            "1.3.6.1.4.1.2213.61.1.10.5.100.22",
            "windows.browsing_protection.banking_protection.allow_all_internet_connections",
            ONE_IS_TRUE
        )

    @Bean
    fun allowContinueToBlockedPage() =
        ValueMappingGenerator(
            "1.3.6.1.4.1.2213.61.1.10.25",
            "windows.browsing_protection.allow_user_to_continue_to_blocked_pages",
            ONE_IS_TRUE
        )

    /**
     * These three flags pass only a key, with no identifier.
     */
    @Bean
    fun blockSuspiciousWebsites() =
        RawJsonGenerator("windows.browsing_protection.block_suspicious_websites")

    @Bean
    fun blockIllegalWebsites() =
        RawJsonGenerator("windows.browsing_protection.block_illegal_websites")

    @Bean
    fun searchResultFilterEnabled() =
        RawJsonGenerator("windows.browsing_protection.search_result_filter.enabled")

    @Bean
    fun sites() = SitesGenerator()

    /**
     * Same generator type as the reputation flag, but bound to a key in the common namespace
     * rather than under windows.
     */
    @Bean
    fun webContentControlEnabled(
        mibs: Supplier<Mibs>,
        cosmosSchema: Supplier<CosmosSchema>,
    ) =
        BrowsingProtectionEnabledGenerator("1.3.6.1.4.1.2213.61.1.10.5.110.10", "common.content.enabled", mibs)

    /**
     * Receives the BeanFactory itself, so AllowedCategoriesGenerator gets access to the container
     * rather than a fixed key.
     */
    @Bean
    fun allowedCategories(beanFactory: BeanFactory) = AllowedCategoriesGenerator(beanFactory)

    /**
     * Banking protection's enabled flag is built the same way as the other two
     * BrowsingProtectionEnabledGenerator beans, with its own identifier and key.
     */
    @Bean
    fun connectionControlEnabled(
        mibs: Supplier<Mibs>,
        cosmosSchema: Supplier<CosmosSchema>,
    ) =
        BrowsingProtectionEnabledGenerator(
            "1.3.6.1.4.1.2213.61.1.10.5.100.10",
            "windows.browsing_protection.banking_protection.enabled",
            mibs
        )

    /**
     * The clipboard, remote-access and tools options are plain RawJsonGenerator beans keyed under
     * banking_protection, with no identifier.
     */
    @Bean
    fun connectionControlClearClipboard() =
        RawJsonGenerator("windows.browsing_protection.banking_protection.clear_clipboard_after_banking_session")

    @Bean
    fun connectionControlBlockRemoteAccess() =
        RawJsonGenerator("windows.browsing_protection.banking_protection.block_remote_access")

    @Bean
    fun bankingProtectionBlockTools() =
        RawJsonGenerator("windows.browsing_protection.banking_protection.block_tools")

    /**
     * Each Property pairs a position with a field name and a writer. Position 0 becomes address,
     * written with STRING_WRITER, and position 1 becomes enabled, written with ONE_IS_TRUE_WRITER.
     */
    @Bean
    fun privacyProtectedSites() = ArrayGenerator(
        "1.3.6.1.4.1.2213.61.1.10.5.100.20",
        "windows.browsing_protection.banking_protection.privacyprotected_sites",
        arrayOf(
            Property(0, "address", STRING_WRITER),
            Property(1, "enabled", ONE_IS_TRUE_WRITER)
        )
    )
}
