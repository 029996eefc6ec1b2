/*
 * Registers Spring beans for the Windows DeepGuard settings. An enable flag is mapped from one OID
 * with ONE_IS_TRUE, and the prevalence flag is a RawJsonGenerator on its key. The
 * trusted-application list is built from scanning exclusions, written as one JSON object each.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.common.json.util.field
import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.exclusions.ExclusionType
import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.ValueMappingGenerator
import com.telteno.fspms.service.cosmos.generators.ONE_IS_TRUE
import com.telteno.fspms.service.cosmos.generators.custom.ScanningExclusionsGenerator
import java.util.EnumSet
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
internal class DeepGuardSettings {
  @Bean
  fun deepGuardEnabled() = ValueMappingGenerator(
    sourceOid = "1.3.6.1.4.1.2213.53.1.5",
    targetOid = "windows.realtime_scanning.deepguard.deepguard_enabled",
    valueMapping = ONE_IS_TRUE
  )

  /**
   * Only exclusions of type APPLICATION_HASH are selected, across every ExclusionScope. The
   * trailing lambda writes one object per selected exclusion.
   */
  @Bean
  fun deepGuardTrustedApplications() = ScanningExclusionsGenerator(
    targetOid = "windows.realtime_scanning.deepguard.applications",
    types = EnumSet.of(ExclusionType.APPLICATION_HASH),
    scopes = EnumSet.allOf(ExclusionScope::class.java)
  ) { json, exclusion ->
    json.writeStartObject()
    // trusted and enabled are true for every entry. The exclusion identifier is written as
    // sha1_hash and its comments as notes.
    json.field("trusted", true)
    json.field("enabled", true)
    json.field("sha1_hash", exclusion.identifier)
    json.field("notes", exclusion.comments)
    json.writeEndObject()
  }

  @Bean
  fun deepGuardPrevalenceEnabled() = RawJsonGenerator("windows.realtime_scanning.deepguard.prevalence_enabled")
}
