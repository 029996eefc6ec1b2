/*
 * Contract for validators that judge a setting against the whole effective policy set.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult

interface CustomCosmosValidator {
    fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult
}
