/*
 * Registers Spring beans for the Windows firewall settings. The two enable flags and the
 * profile-selection switches go through RawJsonGenerator. Profiles, auto-selection rules, profiles
 * hidden from users and the network-isolation settings each have their own generator, constructed
 * here with no arguments. The active-profile generator is wrapped in WorkstationServerGenerator
 * along with a separate server key.
 */
package com.telteno.fspms.service.cosmos.settings.windows

import com.telteno.fspms.service.cosmos.generators.RawJsonGenerator
import com.telteno.fspms.service.cosmos.generators.WorkstationServerGenerator
import com.telteno.fspms.service.cosmos.generators.custom.FwActiveProfileGenerator
import com.telteno.fspms.service.cosmos.generators.custom.FwProfileAutoSelectionRulesGenerator
import com.telteno.fspms.service.cosmos.generators.custom.FwProfilesGenerator
import com.telteno.fspms.service.cosmos.generators.custom.FwProfilesHiddenFromUserGenerator
import com.telteno.fspms.service.cosmos.generators.custom.NetworkIsolationAllowedDnsGenerator
import com.telteno.fspms.service.cosmos.generators.custom.NetworkIsolationRulesGenerator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
internal class FwSettings {
  /**
   * Source and target keys are the same string, written in named form; the one-argument
   * RawJsonGenerator calls below give a single key.
   */
  @Bean
  fun fwCentralizedConfigurationEnabled() = RawJsonGenerator(
    sourceOid = "windows.firewall.enabled",
    targetOid = "windows.firewall.enabled"
  )

  @Bean
  fun fwEnabled() = RawJsonGenerator(
    sourceOid = "windows.firewall.winfw_enabled",
    targetOid = "windows.firewall.winfw_enabled"
  )

  /**
   * FwActiveProfileGenerator is passed as the delegate together with the
   * current_profile_name_server key. Which of the two applies is decided inside
   * WorkstationServerGenerator.
   */
  @Bean
  fun fwActiveProfile() = WorkstationServerGenerator(
    delegate = FwActiveProfileGenerator(),
    serverOid = "windows.firewall.current_profile_name_server"
  )

  @Bean
  fun fwProfiles() = FwProfilesGenerator()

  @Bean
  fun fwProfileAutoSelectionEnabled() = RawJsonGenerator("windows.firewall.automatic_profile_selection.enabled")

  @Bean
  fun fwAllowUsersToChangeProfileWithoutElevation() = RawJsonGenerator("windows.firewall.allow_profile_change_without_admin_rights")

  @Bean
  fun fwProfilesExcludedFromUserSelection() = FwProfilesHiddenFromUserGenerator()

  @Bean
  fun fwProfileAutoSelectionRules() = FwProfileAutoSelectionRulesGenerator()

  /**
   * The network isolation rules and the allowed DNS entries are built by their own generators,
   * with no configuration set in this class.
   */
  @Bean
  fun networkIsolationRules() = NetworkIsolationRulesGenerator()

  @Bean
  fun networkIsolationAllowedDns() = NetworkIsolationAllowedDnsGenerator()

}
