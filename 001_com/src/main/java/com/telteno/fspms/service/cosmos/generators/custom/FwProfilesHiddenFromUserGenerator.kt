/*
 * Writes the cosmosId of each firewall profile that the domain policies mark as hidden from
 * end-user selection. Enabled hidden-profile rows are matched by profile id against the effective
 * profiles table, and the matches are written as a JSON array.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.array
import com.telteno.common.json.util.write
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.firewall.HiddenProfile
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

class FwProfilesHiddenFromUserGenerator : SingleSourceGenerator("windows.firewall.profiles_excluded_from_enduser_selection") {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        // This is lazy without synchronization, so the profiles table is parsed only if an enabled
        // hidden row reaches the lookup, and at most once per call.
        val profileById by lazy(LazyThreadSafetyMode.NONE) {
            policies.getTable("windows.firewall.profiles").entries.map { it.value[0] }.mapNotNull { value -> JsonUtils.fromJson(value, FirewallProfile::class.java) }.associateBy { it.id }
        }
        policyExport.domainPolicies
                .getTableRows("windows.firewall.profiles_excluded_from_enduser_selection")?.entries?.map { it.value[0] }?.mapNotNull { JsonUtils.fromJson(it, HiddenProfile::class.java) }
                ?.filter { it.enabled }?.mapNotNull { profileById[it.profileId] }?.takeIf { it.isNotEmpty() }?.apply {
                    json.array {
                        forEach { json.write(it.cosmosId) }
                    }
                }
    }
}
