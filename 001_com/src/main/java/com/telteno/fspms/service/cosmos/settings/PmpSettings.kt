/*
 * Declares Spring beans that generate the pmp general settings of a policy document. Each bean
 * binds a destination key under "pmp." either to a source OID through a shared generator class or
 * to a value computed in an anonymous SettingGenerator. The outdated-age bean depends on another
 * generator already being present in the export's OID map.
 */
package com.telteno.fspms.service.cosmos.settings

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.proxy.management.HttpProxyType
import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.policy.ProxyOutdatedAgeSettingFactory
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class PmpSettings {

    @Bean
    fun pmpMaxDiskSpace() = IntegerGenerator(
        "1.3.6.1.4.1.2213.46.1.300.200",
        "pmp.general_settings.software_updater.maximum_disk_space"
    )

    /**
     * Source strings "0", "1" and "2" map to the ids of NO_PROXY, DEFAULT_PROXY and
     * USER_DEFINED_PROXY, so "2" yields USER_DEFINED_PROXY.id rather than the enum constant
     * itself.
     */
    @Bean
    fun pmpUseHttpProxy() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.42.1.11.4.1",
        "pmp.general_settings.http_proxy.proxy_type",
        mapOf(
            "0" to HttpProxyType.NO_PROXY,
            "1" to HttpProxyType.DEFAULT_PROXY,
            "2" to HttpProxyType.USER_DEFINED_PROXY
        ).mapValues { it.value.id }
    )

    @Bean
    fun pmpHttpProxyAddress() = StringGenerator("1.3.6.1.4.1.2213.42.1.11.4.3.1", "pmp.general_settings.http_proxy.user_proxy")

    @Bean
    fun pmpDbOutdatedAge(): SettingGenerator =  object : SettingGenerator("pmp.general_settings.db_outdated_age") {
        override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
            // Requires oidToPolicySettingGeneratorMap to hold a ProxyOutdatedAgeGenerator under
            // this OID; if the entry is missing or of another type, the cast throws and no value
            // is written.
            json.write((policyExport.oidToPolicySettingGeneratorMap["1.3.6.1.4.1.2213.46.1.310.10"] as ProxyOutdatedAgeSettingFactory.ProxyOutdatedAgeGenerator).outdatedAge)
        }
    }

    @Bean
    fun pmpPollingInterval() = DividingIntegerGenerator("1.3.6.1.4.1.2213.11.1.14.4.2.2", "pmp.general_settings.cosmos.poll_interval", 100)
}
