/*
 * Declares three Spring beans that turn network isolation settings from exported policy OIDs into
 * "windows.policy_manager.network_isolation" targets. Two are on/off flags passed through
 * ONE_IS_TRUE, and one is a database-age trigger given a divisor.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class NetworkIsolationSettings {
  @Bean
  fun networkIsolationEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.25.1.130.10",
    targetOid = "windows.policy_manager.network_isolation.enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun networkIsolationMaxDbAge() = DividingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.25.1.130.20.10",
    targetOid = "windows.policy_manager.network_isolation.triggers.databases_maximum_age",
    divisor = 100
  )

  @Bean
  fun networkIsolationRtsDisabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.25.1.130.20.20",
    targetOid = "windows.policy_manager.network_isolation.triggers.oas_disabled",
    valueMapping = ONE_IS_TRUE
  )
}
