/*
 * Validates the Linux release-group setting: a value already marked invalid keeps its own result,
 * and otherwise it must pass the LINUX_RELEASE_GROUP_VALIDATION test.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.mib.LinuxSecurityOids
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult

internal class LinuxReleaseGroupValidator : CustomCosmosValidator {
    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
        // Must match the key under which CosmosSettingValidator registers this validator, since
        // validate reads exactly this setting.
        val key = "linux.fsbg.channel_updates.release_group"
        val value = cosmosPolicies.getSetting(key)
        return if (value.validationResult != PolicyValidationResult.VALID_VALUE) {
            value.validationResult
        } else if (LinuxSecurityOids.LINUX_RELEASE_GROUP_VALIDATION.test(value.value)) {
            PolicyValidationResult.VALID_VALUE
        } else {
            PolicyValidationResult.INVALID_VALUE
        }
    }
}
