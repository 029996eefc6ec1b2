/*
 * Checks that every service named by a firewall profile's rules is defined in the network services
 * table, returning INVALID_REFERENCE if any name is unknown.
 */
package com.telteno.fspms.service.policy.tablevalidators

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.firewall.NetworkService
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult
import com.telteno.fspms.service.policy.CustomCosmosValidator

/**
 * This validator checks if network services refered by rules are actually configured
 */
class FirewallRulesValidator : CustomCosmosValidator
{
    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult
    {
        val networkServices = cosmosPolicies.getTable("windows.firewall.network_services")
        val profilesTable = cosmosPolicies.getTable("windows.firewall.profiles")
        // Ids come from the first cell of each network service row, and rows that parse to null
        // are dropped.
        val networkServicesIds = networkServices.values
            .mapNotNull { JsonUtils.fromJson(it[0], NetworkService::class.java) }
            .map{ it.id }
            .toSet()
        val profiles = profilesTable.values
            .mapNotNull { JsonUtils.fromJson(it[0], FirewallProfile::class.java) }
        // Each services value is split on commas and the text from the last colon on is cut off,
        // so "web:80,dns" yields "web" and "dns". A name with no colon is kept whole.
        val serviceNames = profiles.flatMap { it.rules }.map { it.services }
            .flatMap { it.split(",") }
            .map { it.substringBeforeLast(':') }

        // all stops at the first unknown name and is true when no profile has rules.
        val allNetworkServicesExist = serviceNames.all { networkServicesIds.contains(it) }
        return if (allNetworkServicesExist) PolicyValidationResult.VALID_VALUE else PolicyValidationResult.INVALID_REFERENCE
    }
}
