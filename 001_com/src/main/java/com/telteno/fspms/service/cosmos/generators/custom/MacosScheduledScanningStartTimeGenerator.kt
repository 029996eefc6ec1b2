/*
 * Splits one time-of-day setting into two integer targets, hours and minutes. If the setting is
 * absent, either target is written as 0.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class MacosScheduledScanningStartTimeGenerator : SingleSourceGenerator(
    "macos.scheduled_scanning.start_time",
    setOf(
        "macos.scheduled_scanning.start_time.hours",
        "macos.scheduled_scanning.start_time.minutes"
    ))
{
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // The default 0 is written only when the setting value is null; a present but unparseable
        // value throws instead.
        policyExport.domainPolicies.getSettingValue(sourceOid)?.let { time ->
            json.write(getValue(time, targetOid))
        } ?: json.write(DEFAULT_VALUE)
    }

    private fun getValue(settingValue: String, targetOid: String): Int {
        // ISO_LOCAL_TIME accepts "HH:mm" with optional seconds, so "07:30" yields hour 7 and
        // minute 30. Malformed text throws DateTimeParseException.
        val localTime = LocalTime.parse(settingValue, DateTimeFormatter.ISO_LOCAL_TIME)
        // Any target other than hours or minutes throws IllegalArgumentException, even when the
        // time parsed correctly.
        return when(targetOid) {
            "macos.scheduled_scanning.start_time.hours" -> localTime.hour
            "macos.scheduled_scanning.start_time.minutes" -> localTime.minute
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Passes the source OID instead of targetOid, so the base lookup sees the same OID whether
     * hours or minutes is asked.
     */
    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? =
        super.isLockedOnClient(policyExport, "macos.scheduled_scanning.start_time")
}

private const val DEFAULT_VALUE = 0
