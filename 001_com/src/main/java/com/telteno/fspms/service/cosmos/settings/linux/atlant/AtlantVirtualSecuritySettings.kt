/*
 * Registers Spring beans for Atlant virtual-security scanning settings. Keepalive time, nesting
 * depth, scan time and reputation timeout are read with IntegerGenerator. The reputation file and
 * URL checks are read with RawJsonGenerator. All of these read fsbg core_settings scanning_service
 * paths. The ICAP endpoint table pairs an atlant path with an fsbg path and is gated by an edition
 * check, and the remote license key is read as a plain string.
 */
package com.telteno.fspms.service.cosmos.settings.linux.atlant

import com.telteno.common.product.ProductEdition
import com.telteno.fspms.api.linux.IcapEndpoint
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.PredicateGenerator
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AtlantVirtualSecuritySettings {

    /**
     * Reads an fsbg path even though the bean name begins with atlant.
     */
    @Bean
    fun atlantVirtualSecurityKeepaliveTime() =
        IntegerGenerator("linux.fsbg.core_settings.scanning_service.keepalive_time")

    @Bean
    fun atlantVirtualSecurityArchiveMaxNested() =
        IntegerGenerator("linux.fsbg.core_settings.scanning_service.archive_max_nested")

    @Bean
    fun atlantVirtualSecurityMaxScanTime() =
        IntegerGenerator("linux.fsbg.core_settings.scanning_service.max_scan_time")

    @Bean
    fun atlantVirtualSecurityReputationFileCheck() =
        RawJsonGenerator("linux.fsbg.core_settings.scanning_service.reputation.file_check")

    @Bean
    fun atlantVirtualSecurityReputationUrlCheck() =
        RawJsonGenerator("linux.fsbg.core_settings.scanning_service.reputation.url_check")

    @Bean
    fun atlantVirtualSecurityReputationTimeout() =
        IntegerGenerator("linux.fsbg.core_settings.scanning_service.reputation.timeout")

    /**
     * Gated like the centralized-management tables: the lambda ignores its second argument and is
     * true only for ATLANT, ATLANT_PREMIUM and ATLANT_FOR_VIRTUAL_ENVIRONMENTS.
     */
    @Bean
    fun atlantVirtualSecurityIcapEndpoints() =
        PredicateGenerator(
            TableGenerator(
                "linux.atlant.icap_endpoints",
                IcapEndpoint::class.java,
                "linux.fsbg.core_settings.scanning_service.icap_endpoints"
            ),
            { policyExport, _ -> policyExport.productEdition in setOf(
                ProductEdition.ATLANT,
                ProductEdition.ATLANT_PREMIUM,
                ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
            }
        )

    /**
     * Reads an atlant path and is not wrapped in a predicate, unlike the scanning_service beans
     * and the ICAP table above.
     */
    @Bean
    fun atlantRemoteLicenseKey() = StringGenerator("linux.atlant.remote_license_key")
}
