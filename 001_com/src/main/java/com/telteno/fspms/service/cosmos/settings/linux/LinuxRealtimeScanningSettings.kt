/*
 * Registers one Spring bean per Linux realtime scanning key, plus two beans for the integrity
 * checker. Flags and nesting limits use RawJsonGenerator, actions use StringGenerator, and include
 * and exclude paths use StringSplittingGenerator. The integrity checker profile comes from a
 * custom generator built without a key.
 */
package com.telteno.fspms.service.cosmos.settings.linux

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.StringSplittingGenerator
import com.telteno.fspms.service.cosmos.generators.custom.IntegrityCheckerGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Bean names share one Spring context with the manual scanning beans, so a name must not repeat
 * one used there.
 */
@Configuration
class LinuxRealtimeScanningSettings {

    @Bean
    fun linuxRtsEnabled() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.scanning_enabled")

    @Bean
    fun rtsScanArchives() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.scan_archives")

    /**
     * The include and exclude path beans each pass their own key twice, once for each constructor
     * argument.
     */
    @Bean
    fun linuxRtsIncludePaths() =
            StringSplittingGenerator("linux.linux_security.realtime_scanning.include_paths", "linux.linux_security.realtime_scanning.include_paths")

    @Bean
    fun linuxRtsExcludePaths() =
            StringSplittingGenerator("linux.linux_security.realtime_scanning.exclude_paths", "linux.linux_security.realtime_scanning.exclude_paths")

    @Bean
    fun rtsBlockEncryptedArchives() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.block_encrypted_archives")

    @Bean
    fun rtsArchiveMaxNested() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.archive_max_nested")

    @Bean
    fun rtsBlockArchiveMaxNested() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.block_archive_max_nested")

    /**
     * This bean name has no rts prefix, so it must stay unique across the whole context.
     */
    @Bean
    fun scanOnlyExecutables() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.scan_only_executables")

    @Bean
    fun rtsDetectPua() =
            RawJsonGenerator("linux.linux_security.realtime_scanning.detect_pua")

    @Bean
    fun rtsMalwareActions() =
            StringGenerator("linux.linux_security.realtime_scanning.actions.malware")

    @Bean
    fun rtsPuaActions() =
            StringGenerator("linux.linux_security.realtime_scanning.actions.pua")

    @Bean
    fun rtsSuspectedActions() =
            StringGenerator("linux.linux_security.realtime_scanning.actions.suspected")

    /**
     * These two beans read keys under integrity_checker rather than realtime_scanning, yet they
     * are registered in this class.
     */
    @Bean
    fun integrityCheckerEnabled() =
            RawJsonGenerator("linux.linux_security.integrity_checker.enabled")

    @Bean
    fun integrityCheckerProfile() =
            IntegrityCheckerGenerator()

}
