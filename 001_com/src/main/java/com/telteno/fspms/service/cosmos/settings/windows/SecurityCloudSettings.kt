/*
 * Builds three Spring beans for security cloud settings under windows.orsp: two on/off flags
 * mapped with ONE_IS_TRUE, and a proxy string. Each pairs a source key in the 2213.57.1 block with
 * a target path by named arguments.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SecurityCloudSettings {
    @Bean
    fun securityCloudClientEnabled(): ValueMappingGenerator {
        return ValueMappingGenerator(
            sourceOid = "1.3.6.1.4.1.2213.57.1.4",
            targetOid = "windows.orsp.enabled",
            valueMapping = ONE_IS_TRUE,
        )
    }

    @Bean
    fun allowDeeperAnalysis(): ValueMappingGenerator {
        return ValueMappingGenerator(
            sourceOid = "1.3.6.1.4.1.2213.57.1.3",
            targetOid = "windows.orsp.metadata_upstream.enabled",
            valueMapping = ONE_IS_TRUE,
        )
    }

    @Bean
    fun securityCloudClientHttpProxy(): StringGenerator {
        // Unlike the two flags, the proxy takes no value mapping.
        return StringGenerator(
            sourceOid = "1.3.6.1.4.1.2213.57.1.5",
            targetOid = "windows.orsp.metadata_upstream.proxy",
        )
    }
}
