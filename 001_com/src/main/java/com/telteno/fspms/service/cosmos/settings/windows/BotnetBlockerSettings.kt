/*
 * Registers a single bean that binds the DNS filtering mode key under web traffic scanning to a
 * dotted identifier through RawJsonGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class BotnetBlockerSettings {
    @Bean
    fun dnsQueryFiltering() = RawJsonGenerator("1.3.6.1.4.1.2213.82.1.100", "windows.web_traffic_scanning.dns_filtering_mode")
}
