package com.telteno.fspms.service.policy

import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult

// The "very old" database age must be greater than the "old" database age
class DbAgeValidator {

    class DbVeryOldAgeValidator : CustomCosmosValidator {
        override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
            // Both values are parsed before the own-result check, so a non-numeric value throws
            // NumberFormatException even when already marked invalid.
            val veryOldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_very_old_age")
            val oldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_old_age")
            val oldAgeValue = oldAgeSetting.value.toInt()
            val veryOldAgeValue = veryOldAgeSetting.value.toInt()
            return if (veryOldAgeSetting.validationResult != PolicyValidationResult.VALID_VALUE) {
                veryOldAgeSetting.validationResult
            } else {
                // Strictly greater: for example, old 7 and very old 7 is invalid, while very old 8
                // passes.
                if (veryOldAgeValue > oldAgeValue) {
                    PolicyValidationResult.VALID_VALUE
                } else {
                    PolicyValidationResult.INVALID_VALUE
                }
            }
        }
    }

    class DbOldAgeValidator : CustomCosmosValidator {
        override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
            val oldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_old_age")
            val veryOldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_very_old_age")
            val veryOldAgeValue = veryOldAgeSetting.value.toInt()
            val oldAgeValue = oldAgeSetting.value.toInt()
            // Its own invalid result takes precedence over the cross-setting comparison.
            return if (oldAgeSetting.validationResult != PolicyValidationResult.VALID_VALUE) {
                oldAgeSetting.validationResult
            } else {
                if (veryOldAgeValue > oldAgeValue) {
                    PolicyValidationResult.VALID_VALUE
                } else {
                    PolicyValidationResult.INVALID_VALUE
                }
            }
        }
    }
}
