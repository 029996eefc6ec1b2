/*
 * Checks one policy setting, by oid, against a domain's effective policies and throws
 * PolicyValidationException when the setting is not valid. Oids listed in CUSTOM_VALIDATORS are
 * judged by their CustomCosmosValidator, which may compare several settings. Every other oid uses
 * the validation result already stored on its PolicySetting. Both paths build the exception the
 * same way, with a default-language message and a localized one.
 */
package com.telteno.fspms.service.policy

import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicySetting
import com.telteno.fspms.api.policy.PolicyValidationException
import com.telteno.fspms.api.policy.PolicyValidationResult
import com.telteno.fspms.service.policy.tablevalidators.FirewallAutoSelectionTableValidator
import com.telteno.fspms.service.policy.tablevalidators.FirewallRulesValidator
import com.telteno.fspms.service.policy.tablevalidators.ScheduledTaskValidator

class CosmosSettingValidator {
    fun validate(oid: String, cosmosPolicies: CosmosEffectivePoliciesWrapper) {
        // let returns Unit, which is never null, so the elvis branch runs only when no custom
        // validator is registered for the oid.
        CUSTOM_VALIDATORS[oid]?.let { customValidation(oid, cosmosPolicies, it) }
                ?: regularValidation(oid, cosmosPolicies)
    }

    private fun customValidation(oid: String, cosmosPolicies: CosmosEffectivePoliciesWrapper, cosmosValidator: CustomCosmosValidator) {
        val validationResult: PolicyValidationResult = cosmosValidator.validate(cosmosPolicies)
        if (validationResult != PolicyValidationResult.VALID_VALUE) {
            throwValidationException(
                    oid,
                    cosmosPolicies.domainPolicies.domainId,
                    validationResult,
                    ResourceUtils.getDefaultResourceString(validationResult.name, oid)
            )
        }
    }

    private fun regularValidation(oid: String, cosmosPolicies: CosmosEffectivePoliciesWrapper) {
        val policySetting: PolicySetting = cosmosPolicies.getSetting(oid)
        val validationResult: PolicyValidationResult = policySetting.validationResult
        if (validationResult != PolicyValidationResult.VALID_VALUE) {
            throwValidationException(
                    oid,
                    cosmosPolicies.domainPolicies.domainId,
                    validationResult,
                    ResourceUtils.getDefaultResourceString(validationResult.name, oid, policySetting)
            )
        }
    }

    private fun throwValidationException(oid: String, domainId: Long, validationResult: PolicyValidationResult, message: String) {
        // The localized text prefers an oid-specific key such as
        // windows.antivirus.db_old_age.INVALID_VALUE and falls back to the plain result name,
        // INVALID_VALUE.
        throw PolicyValidationException(
                message,
                ResourceUtils.getResourceStringOrDefault("$oid.${validationResult.name}", ResourceUtils.getResourceString(validationResult.name)),
                validationResult,
                domainId,
                oid,
                0
        )
    }

    companion object {
        /**
         * Declared as constants so the same string serves both as a map key and as the argument
         * given to each RdrKeycodeValidator.
         */
        const val WORKSTATION_KEYCODE_LOCAL_KEY = "windows.sensor.keycode.workstations"
        const val SERVER_KEYCODE_LOCAL_KEY = "windows.sensor.keycode.servers"
        /**
         * Keys are setting oids, and the lookup in validate decides whether a setting's own stored
         * result is bypassed in favour of the mapped validator.
         */
        val CUSTOM_VALIDATORS: Map<String, CustomCosmosValidator> = mapOf(
                "windows.firewall.automatic_profile_selection.rules" to FirewallAutoSelectionTableValidator(),
                "windows.firewall.profiles" to FirewallRulesValidator(),
                WORKSTATION_KEYCODE_LOCAL_KEY to RdrKeycodeValidator(WORKSTATION_KEYCODE_LOCAL_KEY),
                SERVER_KEYCODE_LOCAL_KEY to RdrKeycodeValidator(SERVER_KEYCODE_LOCAL_KEY),
                "linux.linux_security.scheduled_scanning.weekly_schedule.time_of_day" to TimeValidator(),
                "windows.microsoft.exchange.storage_protection.scheduled_scanning.scheduled_tasks" to ScheduledTaskValidator(),
                "linux.fsbg.channel_updates.release_group" to LinuxReleaseGroupValidator(),

                "windows.antivirus.db_very_old_age" to DbAgeValidator.DbVeryOldAgeValidator(),
                "windows.antivirus.db_old_age" to DbAgeValidator.DbOldAgeValidator()
        )

        /**
         * Union of the oids cached on the wrapper and the oids that have custom validators,
         * computed once when the companion object is initialised.
         */
        val COSMOS_OIDS_WITH_REFERENCE = CosmosEffectivePoliciesWrapper.ACTIVE_PROFILE_TO_TABLE_OID_CACHE.keys + CUSTOM_VALIDATORS.keys
    }
}
