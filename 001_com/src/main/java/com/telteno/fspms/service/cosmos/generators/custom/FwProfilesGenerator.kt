/*
 * Serializes the firewall profiles in a policy export's effective policies into a JSON array.
 * writeValue first indexes the network services table by id, then parses each profile row and
 * passes it, with that index, to profile, which writes one object per profile. network fills each
 * per-network-type block, and each of the profile's rules is written through rule with the service
 * index.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.array
import com.telteno.common.json.util.arrayField
import com.telteno.common.json.util.field
import com.telteno.common.json.util.obj
import com.telteno.common.json.util.objField
import com.telteno.fspms.api.firewall.Action
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.firewall.NetworkService
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport

class FwProfilesGenerator : AbstractFwRuleGenerator("windows.firewall.profiles") {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        // Only the first value of each table entry is parsed, and rows that parse to null are
        // dropped; if two services share an id, associateBy keeps the later one.
        val networkServices = policies.getTable("windows.firewall.network_services").entries.map { it.value[0] }.mapNotNull { JsonUtils.fromJson(it, NetworkService::class.java) }.associateBy { it.id }

        json.array {
            // Profiles are written in table entry order, and every one receives the same service
            // map, which profile hands on to rule for each rule.
            policies.getTable("windows.firewall.profiles").entries.map { it.value[0] }.mapNotNull { JsonUtils.fromJson(it, FirewallProfile::class.java) }.forEach { profile(json, it, networkServices) }
        }
    }

    private fun profile(json: JsonGenerator, profile: FirewallProfile, networkServices: Map<String, NetworkService>) = json.obj {
        field("profile_name", profile.cosmosId)
        field("profile_visible_name", profile.name)
        // The flag is inverted: a profile with disableOtherRules = true yields allow_other_rules =
        // false.
        field("allow_other_rules", !profile.disableOtherRules)
        // The same profile settings are written for every network type
        objField("defaults") {
            objField("public_network") {
                network(json, profile)
            }
            objField("private_network") {
                network(json, profile)
            }
            objField("domain_network") {
                network(json, profile)
            }
        }
        arrayField("rules") {
            profile.rules.forEach { rule(it, networkServices) }
        }
    }

    private fun network(json: JsonGenerator, profile: FirewallProfile) {
        // Always true; no profile field controls it.
        json.field("fw_enabled", true)
        json.field("block_all_inbound", profile.blockAllInboundConnections)
        // Only Action.ALLOW maps to true, and any other value becomes false.
        json.field("allow_unknown_inbound", profile.unknownInboundConnectionsRule == Action.ALLOW)
        json.field("allow_unknown_outbound", profile.unknownOutboundConnectionsRule == Action.ALLOW)
        json.field("allow_interactive_notifications", profile.notifyUserWhenBlockingApplication)
        json.field("allow_unicast_responses_to_multicast", profile.allowUnicastResponsesToMulticast)
        // Always written as an empty array, since the profile supplies no interfaces.
        json.arrayField("excluded_interfaces") {}
    }
}
