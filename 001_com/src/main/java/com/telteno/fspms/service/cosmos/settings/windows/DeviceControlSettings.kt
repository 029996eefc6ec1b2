/*
 * Registers Spring beans for the Windows device-control settings, each tied to a target key under
 * windows.device_control. Scalar flags and the alert level come from OIDs under 65.1 through
 * ValueMappingGenerator. The device rules come from a table OID through ArrayGenerator, whose
 * Property list turns each row into one object. The no-execute exclusions are built from
 * DeviceControlAllowedExecutable by TableGenerator, and the notification behavior by
 * StringGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.api.policy.DeviceControlAllowedExecutable
import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE_WRITER
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingWriter
import com.telteno.fspms.service.cosmos.generators.ZERO_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.column
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
internal class DeviceControlSettings {
  @Bean
  fun deviceControlEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.1",
    targetOid = "windows.device_control.enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun notifyAdministrator() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.2",
    targetOid = "windows.device_control.notify_administrator",
    valueMapping = mapOf(
      "0" to "no_alerts",
      "1" to "information",
      "2" to "warning",
      "5" to "security"
    )
  )


  @Bean
  fun reportInstalledDevices() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.3",
    targetOid = "windows.device_control.report_installed_devices",
    valueMapping = ONE_IS_TRUE
  )

  /**
   * Uses ZERO_IS_TRUE, unlike the ONE_IS_TRUE of the other flags in this file; the no-execute flag
   * below does the same.
   */
  @Bean
  fun storageDevicesReadOnly() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.20.10",
    targetOid = "windows.device_control.usb_mass_storage_read_only",
    valueMapping = ZERO_IS_TRUE
  )

  @Bean
  fun storageDevicesNoExecute() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.20.20",
    targetOid = "windows.device_control.usb_mass_storage_no_execute",
    valueMapping = ZERO_IS_TRUE
  )

  /**
   * Built from a target key and the DeviceControlAllowedExecutable class, with no OID given here.
   */
  @Bean
  fun storageDevicesNoExecuteExclusions() = TableGenerator(
    "windows.device_control.usb_mass_storage_no_execute_exclusions",
    DeviceControlAllowedExecutable::class.java
  )

  /**
   * Each table row becomes one rule object. Columns 0 to 3 are read by index. comments and
   * send_alert are read through column() with the extra arguments "" and "1".
   */
  @Bean
  fun deviceAccessRules() = ArrayGenerator(
    sourceOid = "1.3.6.1.4.1.2213.65.1.10.1",
    targetOid = "windows.device_control.devices.rules",
    properties = arrayOf(
      Property(columnIndex = 0, writer = ONE_IS_TRUE_WRITER, name = "active"),
      Property(columnIndex = 1, writer = STRING_WRITER, name = "display_name"),
      Property(columnIndex = 2, writer = STRING_WRITER, name = "hardware_id"),
      Property(
        columnIndex = 3,
        writer = ValueMappingWriter(
          mapOf(
            "0" to "no_access",
            "7" to "full_access"
          )
        ),
        name = "access_level"
      ),
      Property(name = "comments", writer = STRING_WRITER, valueSource = column(4, "")),
      Property(name = "send_alert", writer = ONE_IS_TRUE_WRITER, valueSource = column(5, "1"))
    )
  )

  @Bean
  fun deviceNotificationBehavior() = StringGenerator("windows.device_control.notification_behavior")
}
