/*
 * Provides the Windows application-control beans: a RawJsonGenerator for the enabled key, plus
 * separate generators for the rules and the default action.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.custom.AppControlDefaultActionGenerator
import com.telteno.fspms.service.cosmos.generators.custom.AppControlRulesGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AppControlSettings {
    @Bean
    fun appControlEnabled() =
        RawJsonGenerator("windows.application_control.enabled")

    /**
     * Both custom generators are created without arguments, so unlike the enabled flag no key is
     * passed to them from this class.
     */
    @Bean
    fun appControlRules() =
        AppControlRulesGenerator()

    @Bean
    fun appControlDefaultAction() =
        AppControlDefaultActionGenerator()
}
