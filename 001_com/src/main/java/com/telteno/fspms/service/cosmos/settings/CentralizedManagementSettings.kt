/*
 * Declares, as Spring beans, the setting generators that produce central-management values for a
 * JSON policy document, each tied to a dotted destination key and some also to a source OID. Most
 * beans configure shared generator classes through constructor arguments. A few are anonymous
 * SettingGenerator subclasses whose writeValue computes the value at write time from the export,
 * the injected Clock, a system property or FscVersion. The beans hold no shared state and need no
 * call order among themselves.
 */
package com.telteno.fspms.service.cosmos.settings

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.http.UriUtils
import com.telteno.common.json.util.write
import com.telteno.commons.java.util.version.FscVersion
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.ZERO_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.custom.PmpListGenerator
import com.telteno.fspms.service.cosmos.generators.custom.PmsHostGenerator
import com.telteno.fspms.service.cosmos.generators.custom.PmsHttpPortGenerator
import com.telteno.fspms.service.cosmos.generators.custom.RemoteActionsGenerator
import java.time.Clock
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class CentralizedManagementSettings {

    @Bean
    fun pmsHost() = PmsHostGenerator()

    @Bean
    fun pmsHttpPort() = PmsHttpPortGenerator()

    @Bean
    fun pmsHttpsPort() = RawJsonGenerator(
        "1.3.6.1.4.1.2213.11.1.14.4.2.15",
        "windows.policy_manager.override_address.https_port"
    )

    @Bean
    fun pmsVersion(): SettingGenerator = object : SettingGenerator("windows.policy_manager.server_version") {
        // Writes the version FscVersion reports for this configuration class, as a string, and
        // ignores both the policy export and the target OID.
        override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
            json.write(FscVersion.versionOf(CentralizedManagementSettings::class.java).toString())
        }
    }

    @Bean
    fun pmpList() = PmpListGenerator()

    @Bean
    fun pmpFallbackToNonMatchingPmp(): RawJsonGenerator = RawJsonGenerator("windows.policy_manager.proxy_auto_selection.fallback_to_non_matching_pmp")


    @Bean
    fun fallbackToPms(): ValueMappingGenerator = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.42.1.11.130",
        "windows.policy_manager.proxy_auto_selection.fallback_to_pms",
        ZERO_IS_TRUE
    )

    @Bean
    fun allowUserToUnloadProducts() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.11.1.13.2",
        "windows.general_settings.allow_user_to_unload_products",
        ONE_IS_TRUE
    )

    /**
     * Maps "1" to true and "2" to false; a source value such as "0" has no entry here, so how it
     * is handled rests on ValueMappingGenerator.
     */
    @Bean
    fun allowUserToUninstallProducts() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.11.1.13.11",
        "windows.general_settings.allow_local_uninstallation_of_telteno_products",
        mapOf("1" to true, "2" to false)
    )

    @Bean
    fun uninstallationPassword() = StringGenerator("1.3.6.1.4.1.2213.11.1.13.12", "windows.general_settings.uninstallation_password")

    @Bean
    fun tamperProtectionEnabled(): RawJsonGenerator = RawJsonGenerator("windows.general_settings.tamper_protection.enabled")

    @Bean
    fun refreshHostIdWithoutManualReset(): RawJsonGenerator = RawJsonGenerator("windows.policy_manager.refresh_host_id_without_manual_reset")

    /**
     * pmpPollingInterval in PmpSettings uses the same OID and the same argument 100, so one policy
     * value feeds both the windows and the pmp keys.
     */
    @Bean
    fun cosmosPollingInterval() = DividingIntegerGenerator("1.3.6.1.4.1.2213.11.1.14.4.2.2", "windows.cosmos.poll_interval", 100)

    @Bean
    fun policyCounter(): SettingGenerator = object : SettingGenerator("common.profile_management.current_profile") {
        // Emits the export's own policyCounter, so the value differs between exports only when
        // their counters differ.
        override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
            json.write(policyExport.policyCounter)
        }
    }

    @Bean
    fun policyTimestamp(clock: Clock): SettingGenerator = object : SettingGenerator("common.profile_management.profile_version") {
        // The injected Clock is read on every write, and integer division turns milliseconds into
        // whole seconds before the string is written; for example, 1234567 ms becomes "1234".
        override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
            json.write((clock.millis() / 1000).toString())
        }
    }

    @Bean
    fun rootGuts2Server(): SettingGenerator = object : SettingGenerator("windows.guts2.server") {
        override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
            // When the guts2ServerUrl system property is unset, nothing is written; otherwise the
            // URL goes through UriUtils.getUrlWithoutSchema first.
            System.getProperty("guts2ServerUrl")?.let {
                json.write(UriUtils.getUrlWithoutSchema(it))
            }
        }
    }

    @Bean
    fun remoteActions() = RemoteActionsGenerator()

    /**
     * Passes an explicit macOS key, whereas remoteActions uses RemoteActionsGenerator's
     * no-argument constructor.
     */
    @Bean
    fun macRemoteActions() = RemoteActionsGenerator("macos.remote_actions_pending")


    @Bean
    fun uiEnabled(): RawJsonGenerator = RawJsonGenerator("windows.ui.enabled")


    @Bean
    fun loggingLevel(): StringGenerator = StringGenerator("windows.logging.level")

}
