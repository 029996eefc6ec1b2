/*
 * Checks that every automatic profile selection rule names a firewall profile present in the
 * effective policies. It parses the first cell of each row in the profiles table and the rules
 * table. It then reports INVALID_REFERENCE if any rule's profileId is not among the profile ids.
 */
package com.telteno.fspms.service.policy.tablevalidators

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.firewall.AutoSelectionRule
import com.telteno.fspms.api.firewall.FirewallProfile
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult
import com.telteno.fspms.service.policy.CustomCosmosValidator

/**
 * This validator checks if profiles refered by auto selection rules are actually configured
 */
class FirewallAutoSelectionTableValidator : CustomCosmosValidator
{
    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult
    {
        val profilesTable = cosmosPolicies.getTable("windows.firewall.profiles")
        val rulesTable = cosmosPolicies.getTable("windows.firewall.automatic_profile_selection.rules")
        val profiles = profilesTable.values
            .mapNotNull { JsonUtils.fromJsonQuietly(it[0], FirewallProfile::class.java) }
        // Duplicate profile ids collapse into one set entry, and the set gives a fast lookup for
        // each rule.
        val profileIds = profiles.map { it.id}.toSet()

        val rules = rulesTable.values
            .mapNotNull{ JsonUtils.fromJsonQuietly(it[0], AutoSelectionRule::class.java) }
        // With no parsed rules, all returns true, so an empty rules table yields VALID_VALUE.
        val allProfilesExist = rules.map{ it.profileId }.all{ profileIds.contains(it)}

        return if (allProfilesExist) PolicyValidationResult.VALID_VALUE else PolicyValidationResult.INVALID_REFERENCE
    }
}
