/*
 * Writes the network isolation additional rules as a JSON array. It first indexes every network
 * service by id so that the rule writer can resolve each rule's services.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.firewall.FirewallRule
import com.telteno.fspms.api.firewall.NetworkService
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport

class NetworkIsolationRulesGenerator : AbstractFwRuleGenerator(
    "windows.firewall.network_isolation.additional_rules",
) {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)

        // associateBy keeps the last row for a repeated id, so an earlier service with the same id
        // is not seen by the rule writer.
        val allServices = policies.getTable("windows.firewall.network_services")
            .entries.mapNotNull {
                // Only the first column holds the serialized NetworkService; rows that fromJson
                // turns into null are skipped.
                val serializedService = it.value[0]
                JsonUtils.fromJson(serializedService, NetworkService::class.java)
            }.associateBy { it.id }

        json.writeStartArray()
        // The sequence parses and writes one rule at a time, in table order, between the array
        // start and end.
        policies.getTable("windows.firewall.network_isolation.additional_rules")
            .asSequence()
            .mapNotNull {
                val serializedRule = it.value[0]
                JsonUtils.fromJson(serializedRule, FirewallRule::class.java)
            }
            .forEach { json.rule(it, allServices) }
        json.writeEndArray()
    }
}
