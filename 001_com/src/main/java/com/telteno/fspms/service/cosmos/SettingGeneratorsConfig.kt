/*
 * Builds a child Spring context that scans the settings package with bean definition overriding
 * disabled, registers its relay listener on the parent context, and exposes every SettingGenerator
 * bean in that child context as a list.
 */
package com.telteno.fspms.service.cosmos

import com.telteno.fspms.config.ChildContextEventRelay
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SettingGeneratorsConfig {
  @Bean
  fun settingGeneratorsRelay(parent: ConfigurableApplicationContext): ChildContextEventRelay {
    val relay = ChildContextEventRelay(parent) {
      setAllowBeanDefinitionOverriding(false)
      scan("com.telteno.fspms.service.cosmos.settings")
    }
    parent.addApplicationListener(relay.listener)
    return relay
  }

  @Bean
  fun settingGenerators(settingGeneratorsRelay: ChildContextEventRelay): List<SettingGenerator> {
    // Includes non-singleton beans and allows eager initialization.
    return settingGeneratorsRelay.context
      .getBeansOfType(SettingGenerator::class.java, true, true)
      .values
      .toList()
  }
}
