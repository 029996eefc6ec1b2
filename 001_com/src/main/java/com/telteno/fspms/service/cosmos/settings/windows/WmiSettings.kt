/*
 * Declares one Spring bean that reads a single source OID into the Windows general setting
 * enabling the WMI provider, using the shared ONE_IS_TRUE mapping.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class WmiSettings {

    @Bean
    fun wmiProviderEnabled() = ValueMappingGenerator(
        sourceOid = "1.3.6.1.4.1.2213.83.1.10",
        targetOid = "windows.general_settings.enable_wmi_provider",
        valueMapping = ONE_IS_TRUE
    )
}
