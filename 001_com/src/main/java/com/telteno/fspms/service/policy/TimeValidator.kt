/*
 * Checks that the weekly scheduled-scan time-of-day setting parses with the shared TIME_FORMATTER.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyValidationResult
import com.telteno.fspms.service.cosmos.generators.custom.TIME_FORMATTER

import java.time.format.DateTimeParseException

internal class TimeValidator : CustomCosmosValidator {
    override fun validate(cosmosPolicies: CosmosEffectivePoliciesWrapper): PolicyValidationResult {
        val setting = cosmosPolicies.getSetting("linux.linux_security.scheduled_scanning.weekly_schedule.time_of_day")
        // A setting that already failed validation keeps its own result, so parsing is only tried
        // on values already marked valid.
        if (setting.validationResult != PolicyValidationResult.VALID_VALUE) return setting.validationResult

        // The parsed time is discarded and serves only as a check. Only a DateTimeParseException
        // is turned into INVALID_VALUE.
        return try {
            TIME_FORMATTER.parse(setting.value)
            PolicyValidationResult.VALID_VALUE
        } catch (e: DateTimeParseException) {
            PolicyValidationResult.INVALID_VALUE
        }
    }
}
