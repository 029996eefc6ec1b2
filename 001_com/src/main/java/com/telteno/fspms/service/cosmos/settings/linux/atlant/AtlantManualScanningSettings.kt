/*
 * Registers Spring beans for Atlant manual-scanning settings, each bound to one path under
 * linux.atlant.manual_scanning. Archive, nesting and detection options are read with
 * RawJsonGenerator. The actions for malware, PUA, suspected items and spam are read with
 * StringGenerator.
 */
package com.telteno.fspms.service.cosmos.settings.linux.atlant

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.StringGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AtlantManualScanningSettings {

    /**
     * Every flag and limit in this class goes through RawJsonGenerator, including the nesting
     * limits that the virtual-security settings read with IntegerGenerator.
     */
    @Bean
    fun atlantOdsScanArchives() = RawJsonGenerator("linux.atlant.manual_scanning.scan_archives")

    @Bean
    fun atlantOdsBlockEncryptedArchives() =
        RawJsonGenerator("linux.atlant.manual_scanning.block_encrypted_archives")

    @Bean
    fun atlantOdsArchiveMaxNested() =
        RawJsonGenerator("linux.atlant.manual_scanning.archive_max_nested")

    @Bean
    fun atlantOdsBlockArchiveMaxNested() =
        RawJsonGenerator("linux.atlant.manual_scanning.block_archive_max_nested")

    @Bean
    fun atlantOdsDetectPua() = RawJsonGenerator("linux.atlant.manual_scanning.detect_pua")

    @Bean
    fun atlantOdsDetectSpam() = RawJsonGenerator("linux.atlant.manual_scanning.detect_spam")

    /**
     * The four action beans differ only in the last path segment.
     */
    @Bean
    fun atlantOdsMalwareActions() = StringGenerator("linux.atlant.manual_scanning.actions.malware")

    @Bean
    fun atlantOdsPuaActions() = StringGenerator("linux.atlant.manual_scanning.actions.pua")

    @Bean
    fun atlantOdsSuspectedActions() = StringGenerator("linux.atlant.manual_scanning.actions.suspected")

    @Bean
    fun atlantOdsSpamActions() = StringGenerator("linux.atlant.manual_scanning.actions.spam")
}
