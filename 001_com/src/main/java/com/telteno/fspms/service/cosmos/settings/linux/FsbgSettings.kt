/*
 * Registers Spring beans that each bind one Linux policy setting key to a generator. Most beans
 * wrap a linux.fsbg key's generator in AtlantLinuxGenerator together with the matching
 * linux.atlant key. The inner generator differs per key: RawJsonGenerator for the flags,
 * StringGenerator for host, username, password and release group, and IntegerGenerator for the
 * port. Beans have no dependencies on one another, so Spring may build them in any order.
 */
package com.telteno.fspms.service.cosmos.settings.linux

import com.telteno.fspms.service.cosmos.generators.AtlantLinuxGenerator
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.custom.AtlantLinuxAutomaticUpdateScheduleGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class FsbgSettings {

    /**
     * The fsbg and atlant keys differ only in the product segment; a new setting added here should
     * keep that pairing.
     */
    @Bean
    fun automaticUpdatesEnabled() =
            AtlantLinuxGenerator(
                    RawJsonGenerator("linux.fsbg.channel_updates.automatic_updates"),
                    "linux.atlant.channel_updates.automatic_updates",
            )

    /**
     * Unlike its neighbours, this bean takes no keys here; the custom generator handles the
     * schedule on its own.
     */
    @Bean
    fun automaticUpdateSchedule() =
            AtlantLinuxAutomaticUpdateScheduleGenerator()

    @Bean
    fun updateReports() =
            AtlantLinuxGenerator(
                    RawJsonGenerator("linux.fsbg.channel_updates.update_reports"),
                    "linux.atlant.channel_updates.update_reports",
            )

    @Bean
    fun httpProxyEnabled() =
            AtlantLinuxGenerator(
                    RawJsonGenerator("linux.fsbg.core_settings.http_proxy.enabled"),
                    "linux.atlant.core_settings.http_proxy.enabled",
            )

    @Bean
    fun httpProxyHost() =
            AtlantLinuxGenerator(
                    StringGenerator("linux.fsbg.core_settings.http_proxy.host"),
                    "linux.atlant.core_settings.http_proxy.host",
            )

    /**
     * The port is the only setting in this file given an IntegerGenerator.
     */
    @Bean
    fun httpProxyPort() =
            AtlantLinuxGenerator(
                    IntegerGenerator("linux.fsbg.core_settings.http_proxy.port"),
                    "linux.atlant.core_settings.http_proxy.port",
            )

    @Bean
    fun httpProxyUsername() =
            AtlantLinuxGenerator(
                    StringGenerator("linux.fsbg.core_settings.http_proxy.username"),
                    "linux.atlant.core_settings.http_proxy.username",
            )

    @Bean
    fun httpProxyPassword() =
            AtlantLinuxGenerator(
                    StringGenerator("linux.fsbg.core_settings.http_proxy.password"),
                    "linux.atlant.core_settings.http_proxy.password",
            )

    /**
     * This is the only bean in the file not wrapped in AtlantLinuxGenerator, so no linux.atlant
     * key is paired with it.
     */
    @Bean
    fun useSecurityCloud() =
            RawJsonGenerator("linux.fsbg.core_settings.orsp.enabled")

    /**
     * The two lambdas mirror each other: the first reads the atlant specify_release_group setting
     * from domainPolicies and the second reads the fsbg one. Each compares the stored value with
     * the exact string "true", so "true" yields true, while "True", "1" or an absent value yields
     * false.
     */
    @Bean
    fun releaseGroup() =
            AtlantLinuxGenerator(
                    StringGenerator("linux.fsbg.channel_updates.release_group"),
                    "linux.atlant.channel_updates.release_group",
                    { policyExport, _ -> policyExport.domainPolicies.getSettingValue("linux.atlant.channel_updates.specify_release_group") == "true" },
                    { policyExport, _ -> policyExport.domainPolicies.getSettingValue("linux.fsbg.channel_updates.specify_release_group") == "true" },
            )

}
