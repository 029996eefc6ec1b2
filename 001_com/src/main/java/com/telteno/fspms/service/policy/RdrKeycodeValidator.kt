/*
 * Validates the keycode setting stored under the OID given at construction. A non-valid result
 * already on the setting is passed through unchanged.
 */
package com.telteno.fspms.service.policy

import com.telteno.common.product.ProductUtils
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult

import org.apache.commons.lang.StringUtils

class RdrKeycodeValidator(val oid: String) : CustomCosmosValidator {
    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
        val setting = cosmosPolicies.getSetting(oid)
        if (setting.validationResult != PolicyValidationResult.VALID_VALUE) return setting.validationResult

        // A blank value (null, empty or whitespace) counts as valid. Any other value must pass
        // ProductUtils.isCorrectKeycode with the arguments 5 and 4.
        return if (StringUtils.isBlank(setting.value) || ProductUtils.isCorrectKeycode(setting.value, 5, 4))
            PolicyValidationResult.VALID_VALUE
        else
            PolicyValidationResult.INVALID_VALUE
    }
}
