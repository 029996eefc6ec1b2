/*
 * Binds Windows automatic-update settings to generators, one Spring bean each. Many beans pair a
 * dotted numeric identifier with a windows.guts2 key, together with either ONE_IS_TRUE, an
 * explicit value map or 100 as a third argument. The remaining beans give only a key. The two
 * database-age beans are IntegerGenerator instances on antivirus keys rather than guts2 ones.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.IntegerGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AutomaticUpdatesSettings {
    @Bean
    fun guts2Enabled() =
        ValueMappingGenerator("1.3.6.1.4.1.2213.42.1.11.1", "windows.guts2.enabled", ONE_IS_TRUE)

    /**
     * The explicit map pairs the strings "0", "1" and "2" with no_proxy, get_from_browser and
     * user_defined, giving windows.guts2.proxy_type three named values.
     */
    @Bean
    fun guts2UseHttpProxy() = ValueMappingGenerator(
        "1.3.6.1.4.1.2213.42.1.11.4.1", "windows.guts2.proxy_type",
        mapOf("0" to "no_proxy", "1" to "get_from_browser", "2" to "user_defined")
    )

    @Bean
    fun guts2HttpProxyAddress() =
        StringGenerator("1.3.6.1.4.1.2213.42.1.11.4.3.1", "windows.guts2.user_proxy")

    @Bean
    fun guts2FallbackToGlobal() =
        ValueMappingGenerator("1.3.6.1.4.1.2213.42.1.11.50", "windows.guts2.local_server.fallback_to_global", ONE_IS_TRUE)

    /**
     * Fallback time and poll interval both go through DividingIntegerGenerator with 100 as the
     * third argument, so the two settings share the same scaling factor.
     */
    @Bean
    fun guts2FallbackToGlobalTime() =
        DividingIntegerGenerator("1.3.6.1.4.1.2213.42.1.11.30", "windows.guts2.local_server.fallback_time", 100)

    @Bean
    fun guts2PollingInterval() =
        DividingIntegerGenerator("1.3.6.1.4.1.2213.42.1.11.40", "windows.guts2.poll_interval", 100)

    @Bean
    fun guts2NeighborcastClientEnabled() =
        ValueMappingGenerator("1.3.6.1.4.1.2213.42.1.11.60.10", "windows.guts2.neighborcast.client_enabled", ONE_IS_TRUE)

    @Bean
    fun guts2NeighborcastServerEnabled() =
        ValueMappingGenerator("1.3.6.1.4.1.2213.42.1.11.60.20", "windows.guts2.neighborcast.server_enabled", ONE_IS_TRUE)

    /**
     * The port uses RawJsonGenerator with an identifier, while the discovery address below gets
     * only a key and a StringGenerator.
     */
    @Bean
    fun guts2NeighborcastPort() =
        RawJsonGenerator("1.3.6.1.4.1.2213.42.1.11.60.30", "windows.guts2.neighborcast.port")

    @Bean
    fun guts2NeighborcastDiscoveryAddress() =
        StringGenerator("windows.guts2.neighborcast.discovery_address")

    @Bean
    fun guts2UseHttpsToDownloadUpdates() =
        RawJsonGenerator("windows.guts2.use_tls_for_content")

    /**
     * The two database-age settings use IntegerGenerator with a key alone.
     */
    @Bean
    fun guts2DbOldAge() =
        IntegerGenerator("windows.antivirus.db_old_age")

    @Bean
    fun guts2DbVeryOldAge() =
        IntegerGenerator("windows.antivirus.db_very_old_age")

    @Bean
    fun guts2EnableUlProxyResolver() =
        RawJsonGenerator("windows.guts2.enable_ul_proxy_resolver")
}
