/*
 * Builds the Spring beans that link Windows real-time scanning, scanning exclusion, hosts file,
 * CAVA and AMSI settings to their source keys or value mappings. On/off settings use
 * ValueMappingGenerator with ONE_IS_TRUE, action settings use an explicit map from numeric strings
 * to option names, text settings use StringGenerator, and two flags use RawJsonGenerator with only
 * a target path. Five settings wrap their generator in WorkstationServerGenerator together with a
 * second key. The three exclusion beans pass ScanningExclusionsGenerator a set of exclusion types
 * and a set of scopes, and two of them also pass a converter. No method reads shared state or
 * calls another, so their order does not matter.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.exclusions.ExclusionType
import com.telteno.fspms.api.exclusions.ScanningExclusion
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.WorkstationServerGenerator
import com.telteno.fspms.service.cosmos.generators.custom.ScanningExclusionsGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.util.EnumSet

/**
 * Spring registers each Bean method's result as a bean named after the method, for example
 * rtsEnabled.
 */
@Configuration
class RealTimeScanningSettings {
    @Bean
    fun rtsEnabled(): ValueMappingGenerator {
        // The dotted numeric key comes first and the settings path second, the order that
        // SecurityCloudSettings passes by name as sourceOid and targetOid; the other on/off
        // settings below reuse ONE_IS_TRUE.
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.10",
            "windows.realtime_scanning.scanning_enabled",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsScanOnlyIncludedExtensions(): ValueMappingGenerator {
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.11",
            "windows.realtime_scanning.file_scanning.scan_only_included_extensions_enabled",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsDecideActionAutomatically(): WorkstationServerGenerator {
        return WorkstationServerGenerator(
            ValueMappingGenerator(
                "1.3.6.1.4.1.2213.12.1.111.2.100.18",
                "windows.realtime_scanning.file_scanning.decide_action_automatically",
                ONE_IS_TRUE,
            ),
            "1.3.6.1.4.1.2213.12.1.300.1200.111.2.100.18",
        )
    }

    @Bean
    fun rtsActionOnInfection(): WorkstationServerGenerator {
        // Keys are source values turned into strings, so 260 becomes "260"; a value with no entry,
        // such as "1", gets no name from this map, and what follows is up to
        // ValueMappingGenerator.
        return WorkstationServerGenerator(
            ValueMappingGenerator(
                "1.3.6.1.4.1.2213.12.1.111.2.100.20",
                "windows.realtime_scanning.file_scanning.action_on_infection",
                mapOf(
                    0.toString() to "report_only",
                    2.toString() to "disinfect_automatically",
                    4.toString() to "delete_automatically",
                    6.toString() to "rename_automatically",
                    8.toString() to "ask_after_scan",
                    260.toString() to "quarantine_automatically",
                ),
            ),
            "1.3.6.1.4.1.2213.12.1.300.1200.111.2.100.20",
        )
    }

    @Bean
    fun rtsActionOnSpyware(): WorkstationServerGenerator {
        // The spyware map reuses keys from the infection map with different names, so "0" means
        // "block" here but "report_only" above, and both keys sit in the 2213.38 branch rather
        // than 2213.12.
        return WorkstationServerGenerator(
            ValueMappingGenerator(
                "1.3.6.1.4.1.2213.38.1.300.100.100.200",
                "windows.realtime_scanning.file_scanning.action_on_spyware",
                mapOf(
                    0.toString() to "block",
                    4.toString() to "delete_automatically",
                    8.toString() to "ask_after_scan",
                    260.toString() to "quarantine_automatically",
                ),
            ),
            "1.3.6.1.4.1.2213.38.1.600.1200.300.100.100.200",
        )
    }

    @Bean
    fun rtsActionOnRiskware(): WorkstationServerGenerator {
        // Riskware has no numeric key or mapping, only a path, and its second key is the same path
        // with _server appended.
        return WorkstationServerGenerator(
            StringGenerator("windows.realtime_scanning.file_scanning.action_on_riskware"),
            "windows.realtime_scanning.file_scanning.action_on_riskware_server",
        )
    }

    @Bean
    fun rtsShowSecurityNotifications(): WorkstationServerGenerator {
        // Same pattern as riskware, except the second key adds ".server" to the path rather than
        // "_server".
        return WorkstationServerGenerator(
            StringGenerator("windows.notifications.security.notify"),
            "windows.notifications.security.notify.server",
        )
    }

    @Bean
    fun rtsScanNetworkDrives(): ValueMappingGenerator {
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.24",
            "windows.realtime_scanning.file_scanning.scan_network_drives",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsScanNetworkDrivesMode(): StringGenerator {
        // Only a target path is given, unlike rtsScanNetworkDrives, which also has a dotted source
        // key and a mapping.
        return StringGenerator("windows.realtime_scanning.file_scanning.scan_network_drives_mode")
    }

    @Bean
    fun rtsScanInsideArchives(): ValueMappingGenerator {
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.38",
            "windows.realtime_scanning.file_scanning.scan_inside_archives",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsIncludedExtensions(): StringGenerator {
        // The two-argument StringGenerator takes a dotted key and then a path, with no value
        // mapping.
        return StringGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.2",
            "windows.realtime_scanning.file_scanning.included_extensions",
        )
    }

    @Bean
    fun rtsExcludedExtensionsEnabled(): ValueMappingGenerator {
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.21",
            "windows.realtime_scanning.file_scanning.excluded_extensions_enabled",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsExcludedExtensions(): StringGenerator {
        return StringGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.22",
            "windows.realtime_scanning.file_scanning.excluded_extensions",
        )
    }

    @Bean
    fun rtsExcludedObjectsEnabled(): ValueMappingGenerator {
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.49",
            "windows.scanning_exclusions.exclude_objects_from_realtime_scanning.excluded_objects_enabled",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun excludedPathsFromAllScanning(): ScanningExclusionsGenerator {
        // This bean takes three exclusion types but only the ALL scope.
        val exclusionTypes = EnumSet.of(
            ExclusionType.FILE_PATH,
            ExclusionType.FOLDER_PATH,
            ExclusionType.APPLICATION_HASH,
        )

        val exclusionScopes = EnumSet.of(
            ExclusionScope.ALL,
        )

        // The converter writes each exclusion's identifier to the JsonGenerator through the write
        // extension from the common JSON util.
        val exclusionValueConverter =
            { jsonGenerator: JsonGenerator, exclusion: ScanningExclusion -> jsonGenerator.write(exclusion.identifier) }
        return ScanningExclusionsGenerator(
            // Exclusions by admin
            "windows.scanning_exclusions.excluded_paths_by_admin",
            exclusionTypes,
            exclusionScopes,
            exclusionValueConverter,
        )
    }

    @Bean
    fun rtsExcludedObjects(): ScanningExclusionsGenerator {
        // Only file and folder paths are included, scoped to REALTIME; APPLICATION_HASH is left
        // out here.
        val exclusionTypes = EnumSet.of(
            ExclusionType.FILE_PATH,
            ExclusionType.FOLDER_PATH,
        )

        val exclusionScopes = EnumSet.of(
            ExclusionScope.REALTIME,
        )

        // No converter is passed, so the constructor must provide a default or an overload, and
        // the generator's own handling of each exclusion applies.
        return ScanningExclusionsGenerator(
            // Exclude objects from real-time scanning
            "windows.scanning_exclusions.exclude_objects_from_realtime_scanning.excluded_objects",
            exclusionTypes,
            exclusionScopes,
        )
    }

    @Bean
    fun excludedRiskwareSpywareNames(): ScanningExclusionsGenerator {
        // The single type RISKWARE_SPYWARE_NAME uses the ALL scope, and its converter writes the
        // identifier just as the path bean's does.
        val exclusionTypes = EnumSet.of(
            ExclusionType.RISKWARE_SPYWARE_NAME,
        )

        val exclusionScopes = EnumSet.of(
            ExclusionScope.ALL,
        )

        val exclusionValueConverter =
            { jsonGenerator: JsonGenerator, exclusion: ScanningExclusion -> jsonGenerator.write(exclusion.identifier) }

        return ScanningExclusionsGenerator(
            // Exclude riskware and spyware from scanning
            "windows.scanning_exclusions.exclude_riskware_spyware_from_scanning.excluded_infections_by_name",
            exclusionTypes,
            exclusionScopes,
            exclusionValueConverter,
        )
    }

    @Bean
    fun rtsExcludedProcessesEnabled(): ValueMappingGenerator {
        // This flag at .60 and the process list at .61 share the
        // exclude_processes_from_realtime_scanning path.
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.60",
            "windows.scanning_exclusions.exclude_processes_from_realtime_scanning.excluded_processes_enabled",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun rtsExcludedProcesses(): StringGenerator {
        return StringGenerator(
            "1.3.6.1.4.1.2213.12.1.111.2.100.100.61",
            "windows.scanning_exclusions.exclude_processes_from_realtime_scanning.excluded_processes",
        )
    }

    @Bean
    fun protectHostsFile(): ValueMappingGenerator {
        // The key sits in the 2213.38 branch with the spyware action, not in the 2213.12 block.
        return ValueMappingGenerator(
            "1.3.6.1.4.1.2213.38.1.300.100.70.200",
            "windows.realtime_scanning.file_scanning.protect_hosts_file",
            ONE_IS_TRUE,
        )
    }

    @Bean
    fun cavaEnabled(): RawJsonGenerator {
        // RawJsonGenerator takes only a target path, so the CAVA and AMSI flags have no dotted
        // source key or mapping.
        return RawJsonGenerator("windows.emc_cava_support.enabled")
    }

    @Bean
    fun rtsAmsiEnabled(): RawJsonGenerator {
        return RawJsonGenerator("windows.realtime_scanning.amsi.enabled")
    }
}
