/*
 * Registers one Spring bean per linux.linux_security.manual_scanning key, each a generator bound
 * to that key. Flags and nesting limits use RawJsonGenerator, the three action settings use
 * StringGenerator, and exclude paths use StringSplittingGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.linux

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import com.telteno.fspms.service.cosmos.generators.StringSplittingGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The linuxOds prefix on bean names keeps them apart from the realtime beans in the same context,
 * for example linuxOdsScanArchives against rtsScanArchives.
 */
@Configuration
class LinuxManualScanningSettings {

    @Bean
    fun linuxOdsScanArchives() =
            RawJsonGenerator("linux.linux_security.manual_scanning.scan_archives")

    /**
     * Both constructor arguments receive the same key string.
     */
    @Bean
    fun linuxOdsExcludePaths() =
            StringSplittingGenerator("linux.linux_security.manual_scanning.exclude_paths", "linux.linux_security.manual_scanning.exclude_paths")

    @Bean
    fun linuxOdsBlockEncryptedArchives() =
            RawJsonGenerator("linux.linux_security.manual_scanning.block_encrypted_archives")

    @Bean
    fun linuxOdsArchiveMaxNested() =
            RawJsonGenerator("linux.linux_security.manual_scanning.archive_max_nested")

    @Bean
    fun linuxOdsBlockArchiveMaxNested() =
            RawJsonGenerator("linux.linux_security.manual_scanning.block_archive_max_nested")

    @Bean
    fun linuxOdsDetectPua() =
            RawJsonGenerator("linux.linux_security.manual_scanning.detect_pua")

    /**
     * The malware, pua and suspected action keys share one parent, actions, and each gets its own
     * bean.
     */
    @Bean
    fun linuxOdsMalwareActions() =
            StringGenerator("linux.linux_security.manual_scanning.actions.malware")

    @Bean
    fun linuxOdsPuaActions() =
            StringGenerator("linux.linux_security.manual_scanning.actions.pua")

    @Bean
    fun linuxOdsSuspectedActions() =
            StringGenerator("linux.linux_security.manual_scanning.actions.suspected")

}
