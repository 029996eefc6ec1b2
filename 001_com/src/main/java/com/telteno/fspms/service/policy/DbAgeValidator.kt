/*
 * Two validators enforce one rule from both sides, one registered for each of the two oids, so a
 * pair that breaks the rule fails whichever setting is being validated. Each validator first
 * returns its own setting's stored result if that result is not valid. Either value that does not
 * parse as an integer is treated as passing.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult

// The "very old" database age must be greater than the "old" database age
class DbAgeValidator {

    class DbVeryOldAgeValidator : CustomCosmosValidator {
        override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
            // Both values are parsed only after the own-result check, so a value already marked
            // invalid is reported with its own result.
            val veryOldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_very_old_age")
            val oldAgeSetting = cosmosPolicies.getSetting("windows.antivirus.db_old_age")
            return if (veryOldAgeSetting.validationResult != PolicyValidationResult.VALID_VALUE) {
                veryOldAgeSetting.validationResult
            } else {
                val oldAgeValue = oldAgeSetting.value.toIntOrNull()
                val veryOldAgeValue = veryOldAgeSetting.value.toIntOrNull()
                // The comparison is strict, so equal values fail: very old 30 with old 30 is
                // invalid, while 60 with 30 is valid.
                if (oldAgeValue == null || veryOldAgeValue == null || veryOldAgeValue > oldAgeValue) {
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
            // Same check as DbVeryOldAgeValidator, but the old-age setting's own result is
            // reported first.
            return if (oldAgeSetting.validationResult != PolicyValidationResult.VALID_VALUE) {
                oldAgeSetting.validationResult
            } else {
                val veryOldAgeValue = veryOldAgeSetting.value.toIntOrNull()
                val oldAgeValue = oldAgeSetting.value.toIntOrNull()
                if (oldAgeValue == null || veryOldAgeValue == null || veryOldAgeValue > oldAgeValue) {
                    PolicyValidationResult.VALID_VALUE
                } else {
                    PolicyValidationResult.INVALID_VALUE
                }
            }
        }
    }
}
