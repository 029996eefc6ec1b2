/*
 * Writes the domain's enabled automatic firewall profile selection rules as a JSON array, only for
 * non-server Windows editions. Rules are kept only when their profile id matches a firewall
 * profile parsed from the effective policy table. They are then sorted by ascending priority and
 * written with that profile's cosmosId instead of the id.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.fspms.api.firewall.AutoSelectionRule
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class FwProfileAutoSelectionRulesGenerator
    : SingleSourceGenerator("windows.firewall.automatic_profile_selection.rules") {

    override fun writeValue(policyExport: PolicyExport,
                            targetOid: String, json: JsonGenerator) {
        val productEdition = policyExport.productEdition
        // Returning here writes no value at all, not even an empty array.
        if (productEdition == null || !productEdition.isWindows || productEdition.isServer) return

        // Built on first access only, so the profile table is never parsed when there are no rule
        // rows.
        val profileById by lazy(LazyThreadSafetyMode.NONE) {
            val policies = CosmosEffectivePoliciesWrapper (policyExport.effectivePolicies,
                    policyExport.defaultSettings)
            policies.getTable("windows.firewall.profiles")
                    .asSequence()
                    .mapNotNull { JsonUtils.fromJson(it.value[0], FirewallProfile::class.java) }
                    .associateBy { it.id }
        }

        policyExport.domainPolicies
                .getTableRows("windows.firewall.automatic_profile_selection.rules") ?.asSequence()
                ?.mapNotNull { JsonUtils.fromJson(it.value[0], AutoSelectionRule::class.java) }
                ?.filter { it.enabled }
                // Skip rules that point to a profile that does not exist
                ?.filter { profileById[it.profileId] != null }
                ?.toMutableList()
                ?.sortedWith(  kotlin.Comparator {a, b -> a.priority.compareTo(b.priority)})
                ?.takeIf { it.isNotEmpty() }?.let {
                    json.writeStartArray()
                    it.forEach {
                        json.writeStartObject()
                        json.field("priority", it.priority)
                        json.field("profile_name",
                                profileById.getValue(it.profileId).cosmosId)
                        json.field("method1", it.firstMethod.id)
                        json.field("argument1", it.firstArgument)
                        json.field("method2", it.secondMethod.id)
                        json.field("argument2", it.secondArgument)
                        json.field("comments", it.comments)
                        json.writeEndObject()
                    }
                    json.writeEndArray()
                }
    }
}
