/*
 * Declares Spring beans for macOS policy settings, one generator per setting, each bound to a
 * dotted settings key. Spring registers each returned object as a singleton named after its
 * method. Most beans are plain RawJsonGenerator instances. The scanning-exclusion bean instead
 * subclasses TableGenerator inline, so it can check the exported product edition before writing
 * anything.
 */
package com.telteno.fspms.service.cosmos.settings.macos

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.product.ProductEdition
import com.telteno.fspms.api.exclusions.MacScanningExclusion
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class GeneralMacOsSettings {
    @Bean
    fun macRtsEnabled() = RawJsonGenerator("macos.realtime_scanning.scanning_enabled")

    @Bean
    fun macRtsUseOrsp() = RawJsonGenerator("macos.realtime_scanning.file_scanning.use_orsp")

    /**
     * Built as an anonymous TableGenerator subclass whose rows are MacScanningExclusion objects.
     * The third constructor argument is a second key under the common namespace rather than the
     * macos one.
     */
    @Bean
    fun macScanningExclusions() = object : TableGenerator<MacScanningExclusion>(
        "macos.scanning_exclusions.excluded_paths_by_admin",
        MacScanningExclusion::class.java,
        "common.scanning_exclusions.excluded_paths_by_admin"
    ) {
        // Exclusions are only exported for the Client Security for Mac edition
        override fun writeValue(
            policyExport: PolicyExport,
            targetOid: String,
            json: JsonGenerator
        ) = if (policyExport.productEdition == ProductEdition.CLIENT_SECURITY_FOR_MAC)
            // Other editions take the else branch, which returns Unit and writes nothing to json,
            // so this generator leaves the key out rather than writing an empty table.
            super.writeValue(policyExport, targetOid, json)
        else
            Unit
    }

    @Bean
    fun macFirewallEnabled() = RawJsonGenerator("macos.firewall.enabled")

    @Bean
    fun macAllowLocalUninstallation() = RawJsonGenerator("macos.general_settings.allow_local_uninstallation_of_telteno_products")

    @Bean
    fun macBrowsingProtectionEnabled() = RawJsonGenerator("macos.browsing_protection.enabled")

    @Bean
    fun macBankingProtectionEnabled() = RawJsonGenerator("macos.browsing_protection.banking_protection.enabled")

    @Bean
    fun macXFenceEnabled() = RawJsonGenerator("macos.xfence.enabled")
}
