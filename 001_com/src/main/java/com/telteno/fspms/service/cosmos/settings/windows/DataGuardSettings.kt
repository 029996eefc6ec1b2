/*
 * Registers, as Spring beans, one generator per Windows data-guard or access-control setting, each
 * tied to a target key under windows. The on/off flags pair a numeric source OID with ONE_IS_TRUE
 * through ValueMappingGenerator. The two path lists come from OID tables through ArrayGenerator.
 * Two settings use RawJsonGenerator given only a target key.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.stringRowWriter
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
internal class DataGuardSettings {
  @Bean
  fun dataGuardEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.53.1.400.10.10",
    targetOid = "windows.advanced_behavior_blocking.enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun dataAccessMonitoringEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.53.1.400.10.200.10",
    targetOid = "windows.access_control.enabled",
    valueMapping = ONE_IS_TRUE
  )

  /**
   * Rows whose column 0 is "0" are dropped by the filter; for the rest only column 1 is written,
   * as a string. So a row ["1", "C:\\Data"] adds that path, and ["0", "C:\\Data"] adds nothing.
   */
  @Bean
  fun dataGuardProtectedFolders() = ArrayGenerator(
    sourceOid = "1.3.6.1.4.1.2213.53.1.400.10.20",
    targetOid = "windows.access_control.protected_paths.add_paths_by_admin",
    rowFilter = { row -> row[0] != "0" },
    rowWriter = stringRowWriter(1) //path
  )

  /**
   * Same filter and writer as the protected folders, but read from the table under 400.10.200.30.
   */
  @Bean
  fun dataGuardTrustedApplications() = ArrayGenerator(
    sourceOid = "1.3.6.1.4.1.2213.53.1.400.10.200.30",
    targetOid = "windows.access_control.trusted_applications.allow_paths",
    rowFilter = { row -> row[0] != "0" },
    rowWriter = stringRowWriter(1) //path
  )

  /**
   * Built from the target key alone, with no OID; the report_only bean below is built the same
   * way.
   */
  @Bean
  fun trustedAppsAutoDiscoveryEnabled() = RawJsonGenerator("windows.access_control.trusted_applications.auto_discovery_enabled")

  @Bean
  fun dgReportOnly() = RawJsonGenerator("windows.access_control.report_only")

  /**
   * Arguments are positional here, in the order source OID, target key, value mapping, matching
   * the named forms above.
   */
  @Bean
  fun dgShowOverlayIcon() = ValueMappingGenerator(
    "1.3.6.1.4.1.2213.53.1.400.10.30",
    "windows.access_control.protected_paths.show_overlay_icon",
    ONE_IS_TRUE
  )
}
