/*
 * Declares Spring beans that each turn one manual or scheduled scanning setting from an exported
 * policy into a setting under a "windows." target key. Most read a numbered source OID and pass
 * its value through a value map, a string copy, an exclusion list or a row array. The beans share
 * no state and need no call order. Some generators read the same source OID to fill different
 * targets.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.exclusions.ExclusionType
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingWriter
import com.telteno.fspms.service.cosmos.generators.ZERO_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.custom.ScanningExclusionsGenerator
import java.util.EnumSet
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class ManualScanningSettings {
  @Bean
  fun odsPriority() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.18",
    targetOid = "windows.manual_scanning.priority",
    valueMapping = ZERO_IS_TRUE
  )

  @Bean
  fun odsActionOnInfection() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.20",
    targetOid = "windows.manual_scanning.action_on_infection",
    valueMapping = mapOf(
      "0" to "report_only",
      "2" to "clean_automatically",
      "4" to "delete_automatically",
      "6" to "rename_automatically",
      "8" to "ask_after_scan",
      "260" to "quarantine_automatically"
    )
  )

  @Bean
  fun odsUsbAskToScan() = RawJsonGenerator(
    "windows.antivirus.removable_drives.notify_mount"
  )

  @Bean
  fun odsScanIncludedExtensions() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.11",
    targetOid = "windows.manual_scanning.scan_only_included_extensions_enabled",
    valueMapping = mapOf(
      "0" to false,
      "1" to true,
      "2" to false
    )
  )

  @Bean
  fun odsScanKnownExtensions() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.11",
    targetOid = "windows.manual_scanning.scan_only_known_file_types",
    valueMapping = mapOf(
      "0" to false,
      "1" to false,
      "2" to true
    )
  )

  @Bean
  fun odsScanInsideArchives() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.38",
    targetOid = "windows.manual_scanning.scan_inside_archives",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun odsIncludedExtensions() = StringGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.100.2",
    targetOid = "windows.manual_scanning.included_extensions"
  )

  @Bean
  fun odsExcludedExtensionsEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.100.21",
    targetOid = "windows.manual_scanning.excluded_extensions_enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun odsExcludedExtensions() = StringGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.100.22",
    targetOid = "windows.manual_scanning.excluded_extensions"
  )

  @Bean
  fun odsExcludedObjectsEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.12.1.112.2.100.100.49",
    targetOid = "windows.scanning_exclusions.exclude_objects_from_manual_scanning.excluded_objects_enabled",
    valueMapping = ONE_IS_TRUE
  )

  @Bean
  fun odsExcludedObjects() = ScanningExclusionsGenerator(
    targetOid = "windows.scanning_exclusions.exclude_objects_from_manual_scanning.excluded_objects",
    types = EnumSet.of(ExclusionType.FILE_PATH, ExclusionType.FOLDER_PATH),
    scopes = EnumSet.of(ExclusionScope.MANUAL)
  )

  @Bean
  fun scheduledTasks(): ArrayGenerator {
    // typeMapping serves twice, as the row filter's key set and as the writer for column 2, so
    // adding an entry both admits those rows and names their type.
    val typeMapping = mapOf("0" to "generic", "2" to "scan")
    // Each row is a list of strings indexed by column: 0 is the name, 1 the parameters, 2 the type
    // and 3 the command line. A row with type "0" is kept and written as "generic", while one with
    // type "1" is dropped by the filter.
    return ArrayGenerator(
      sourceOid = "1.3.6.1.4.1.2213.12.1.160.10",
      targetOid = "windows.policy_manager.scheduled_tasks",
      // Only rows whose task type is mapped are exported
      rowFilter = { row: List<String> -> typeMapping.containsKey(row[2]) },
      properties = arrayOf(
        Property(0, "name", STRING_WRITER),
        Property(1, "parameters", STRING_WRITER),
        Property(2, "type", ValueMappingWriter(typeMapping)),
        Property(3, "command_line", STRING_WRITER)
      )
    )
  }

  @Bean
  fun allowLocalScheduledScanning() = object : SettingGenerator("windows.scheduled_scanning.enabled") {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
      // Nothing
    }

    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
      // The safe call gives null when the setting is absent. Otherwise a stored "0" gives true
      // (locked), and any other value, such as "1", gives false.
      return policyExport.domainPolicies.getSettingValue("1.3.6.1.4.1.2213.12.1.160.50")?.let { it == "0" }
    }
  }

  @Bean
  fun allowSkipScheduledScan() = RawJsonGenerator(
    "windows.scheduled_scanning.show_to_user"
  )

  /**
   * Like odsUsbAskToScan, this and the next two generators get only a target key and no source
   * OID.
   */
  @Bean
  fun runScanningWithLowPriority() = RawJsonGenerator(
    "windows.policy_manager.scheduled_scanning.run_scanning_with_low_priority"
  )

  @Bean
  fun scanOnlyKnownFileTypes() = RawJsonGenerator(
    "windows.policy_manager.scheduled_scanning.scan_only_known_file_types"
  )

  @Bean
  fun scanInsideCompressedFiles() = RawJsonGenerator(
    "windows.policy_manager.scheduled_scanning.scan_inside_compressed_files"
  )
}
