/*
 * Merges up to three separate monthly day settings into one sorted integer array for the days
 * target. The lock state comes from the first-day setting alone.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SettingGenerator

class MacosScheduledScanningMonthDaysGenerator : SettingGenerator(
    setOf("macos.scheduled_scanning.scan_frequency.monthly_frequency.days"),
    setOf(
        "macos.scheduled_scanning.scan_frequency.monthly_frequency.first_day",
        "macos.scheduled_scanning.scan_frequency.monthly_frequency.second_day",
        "macos.scheduled_scanning.scan_frequency.monthly_frequency.third_day"
    )
) {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // Unset and blank settings are dropped, and the set removes repeats. For example,
        // first=15, second=1, third=15 writes [1, 15]. A non-numeric value makes toInt throw
        // NumberFormatException.
        val days = sourceOids.mapNotNull { policyExport.domainPolicies.getSettingValue(it) }
            .filterNot(String::isBlank)
            .mapTo(mutableSetOf(), String::toInt)
        json.writeStartArray()
        days.sorted().forEach(json::write)
        json.writeEndArray()
    }

    /**
     * Only first_day decides the lock state; the second and third day settings are never
     * consulted.
     */
    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        return policyExport.domainPolicies.getLockedOnClient("macos.scheduled_scanning.scan_frequency.monthly_frequency.first_day")
    }
}
