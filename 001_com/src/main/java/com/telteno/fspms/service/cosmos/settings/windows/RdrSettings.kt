/*
 * Declares Spring beans for the sensor add-on. Three of them wrap a delegate in
 * WorkstationServerGenerator, pairing the workstation keycode key with the server keycode key. One
 * passes the sensor switch through RawJsonGenerator, and one supplies the doorman address from a
 * JVM system property instead of the policy. The three keycode beans share the same two keys, so
 * renaming either key means changing all three.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.SettingNotEmptyGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.Supplier
import com.telteno.fspms.service.cosmos.generators.SupplierValueGenerator
import com.telteno.fspms.service.cosmos.generators.WorkstationServerGenerator
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class RdrSettings {
  @Bean
  fun sensorActivated() =
    WorkstationServerGenerator(
      delegate = SettingNotEmptyGenerator(
        "windows.sensor.keycode.workstations",
        "windows.sensor.activated"
      ),
      serverOid = "windows.sensor.keycode.servers"
    )

  @Bean
  fun licenseEnabled() =
    WorkstationServerGenerator(
      delegate = SettingNotEmptyGenerator(
        "windows.sensor.keycode.workstations",
        "windows.sensor.addon_license.enabled"
      ),
      serverOid = "windows.sensor.keycode.servers"
    )

  @Bean
  fun keycode() =
    WorkstationServerGenerator(
      delegate = StringGenerator(
        "windows.sensor.keycode.workstations",
        "windows.sensor.addon_license.keycode"
      ),
      serverOid = "windows.sensor.keycode.servers"
    )

  @Bean
  fun sensorEnabled() =
    RawJsonGenerator(
      "windows.sensor.enabled"
    )

  //read DoormanAddress configuration from startup parameter, if defined (if not, value is treated not defined for this releaser)
  //see available systemProperties with SpEL expression: #{systemProperties}
  @Bean
  fun doormanAddress(@Value("#{systemProperties ['doormanAddress'] ?: null }") doormanAddress: String?) =
    SupplierValueGenerator(
      delegate = StringGenerator(
        "windows.sensor.addon_license.doorman_address"
      ),
      supplier = object : Supplier {
        // Ignores all three arguments and returns the value captured when the bean was created,
        // which is null when the property was not set at startup.
        override fun get(
          policyExport: PolicyExport,
          targetOid: String,
          json: JsonGenerator
        ) = doormanAddress
      }
    )
}
