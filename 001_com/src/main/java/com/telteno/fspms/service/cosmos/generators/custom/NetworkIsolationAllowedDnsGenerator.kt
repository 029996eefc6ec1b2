/*
 * Builds the allowed domains array from the network isolation additional rules table rather than
 * from its own source setting. Each rule's remote addresses are split on commas. Only entries that
 * are valid DNS names and not IP addresses are kept, each written once.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.write
import com.telteno.common.net.DnsNameUtils
import com.telteno.common.net.IpAddressUtils
import com.telteno.fspms.api.firewall.FirewallRule
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator
import java.util.regex.Pattern

class NetworkIsolationAllowedDnsGenerator : SingleSourceGenerator(
    "windows.firewall.network_isolation.additional_allowed_domains",
) {
    /**
     * Also absorbs spaces around each comma, so "a.com , b.com" splits into "a.com" and "b.com".
     */
    private val dnsDelimiter = Pattern.compile("\\s*,\\s*")

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)

        val dnsNames = mutableListOf<String>()
        json.writeStartArray()

        policies.getTable("windows.firewall.network_isolation.additional_rules")
            .entries.mapNotNull {
                // Only the first column of each row is read, as serialized FirewallRule JSON. Rows
                // that fromJson turns into null are dropped.
                val serializedRule = it.value[0]
                JsonUtils.fromJson(serializedRule, FirewallRule::class.java)
            }
            .forEach {
                dnsNames += it.remoteAddresses.split(dnsDelimiter)
            }

        // Filter out invalid or IP addresses
        val filtered = dnsNames
            .filter { DnsNameUtils.isValidDnsName(it) }
            .filterNot { IpAddressUtils.isValidIpAddress(it, true, true) }
        // Write filtered DNS names with no duplicates
        filtered.distinct().forEach { json.write(it) }

        json.writeEndArray()
    }
}
