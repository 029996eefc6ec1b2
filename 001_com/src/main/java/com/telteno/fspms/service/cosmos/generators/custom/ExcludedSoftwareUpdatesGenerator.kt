/*
 * Turns the domain policy table rows at the target OID into a JSON array of objects, each with an
 * "active" flag and a "rule".
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.api.su.ScanningExclusionRule
import com.telteno.fspms.service.cosmos.generators.SettingGenerator

class ExcludedSoftwareUpdatesGenerator(targetOid: String): SettingGenerator(targetOid) {
    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val policies = policyExport.domainPolicies
        val rows = policies.getTableRows(targetOid)

        // With no table, nothing is written at all, not even an empty array.
        if (rows == null) return

        json.writeStartArray()
        for (row in rows.values) {

            // Only the first cell of each row is parsed, and rows that fail to parse are left out
            // of the array.
            val item = JsonUtils.fromJson(row[0], ScanningExclusionRule::class.java) ?: continue
            json.writeStartObject()
            json.field("active", item.enabled)
            json.field("rule", item.rule)
            json.writeEndObject()
        }

        json.writeEndArray()
    }
}
