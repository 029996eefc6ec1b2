/*
 * Declares Spring beans mapping quarantine policy settings to "windows.quarantine" targets. They
 * cover an auto-removal flag through ONE_IS_TRUE, a maximum age and a refresh interval each given
 * its own divisor, and the releasing permission and password.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.DividingIntegerGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class QuarantineSettings {
  @Bean
  fun removeOldItemsAutomatically() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.240.200.200.100",
    targetOid = "windows.quarantine.remove_old_items_automatically.enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun itemsMaxAge() = DividingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.240.200.200.110",
    targetOid = "windows.quarantine.remove_old_items_automatically.max_age",
    divisor = 8640000
  )

  @Bean
  fun quarantineRefreshInterval() = DividingIntegerGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.240.200.220",
    targetOid = "windows.quarantine.refresh_interval",
    divisor = 6000
  )

  @Bean
  fun quarantineAllowReleasing() = RawJsonGenerator(
    "windows.quarantine.allow_releasing"
  )

  @Bean
  fun quarantineReleasingPassword() = StringGenerator(
    "windows.quarantine.releasing_password"
  )
}
