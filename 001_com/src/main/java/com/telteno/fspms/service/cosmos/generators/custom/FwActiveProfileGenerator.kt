/*
 * Maps the firewall's current profile setting to that profile's cosmosId. The first writeValue
 * reads the setting's value and passes it to the second. The second finds the matching
 * FirewallProfile in the profiles table and writes its cosmosId.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceSettingGenerator

class FwActiveProfileGenerator: SingleSourceSettingGenerator("windows.firewall.current_profile_name") {
    override fun writeValue(policyExport: PolicyExport, sourceOid: String, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        return writeValue(policies.getSetting(sourceOid).value, json, policyExport)
    }

    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        // This overload gets only the export, so it builds its own wrapper.
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
        // The sequence parses the first cell of each row lazily, stopping at the first id match.
        // If nothing matches, first throws NoSuchElementException rather than writing nothing.
        json.write(policies.getTable("windows.firewall.profiles").asSequence().mapNotNull { JsonUtils.fromJson(it.value[0], FirewallProfile::class.java) }.first { it.id == value }.cosmosId)
    }
}
