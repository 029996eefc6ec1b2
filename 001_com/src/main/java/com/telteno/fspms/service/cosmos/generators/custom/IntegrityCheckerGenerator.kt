/*
 * Writes two JSON targets from the one integrity checker profile table. The profile target is the
 * whole table, written by the shared TableGenerator. The profile_additions target is an array that
 * holds only the rules that have exclude patterns. writeValue picks the output by target OID.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.fspms.api.linux.IntegrityCheckerRule
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator
import com.telteno.fspms.service.cosmos.generators.TableGenerator

class IntegrityCheckerGenerator : SingleSourceGenerator(
    "linux.linux_security.integrity_checker.profile",
    setOf(
        "linux.linux_security.integrity_checker.profile",
        // Holds the rules that have non-empty exclude patterns
        "linux.linux_security.integrity_checker.profile_additions",
    )
) {

    /**
     * Serves both targets: it writes the full table, and getTableContent hands back the same rows
     * as IntegrityCheckerRule objects for the additions pass.
     */
    private val tableGenerator = TableGenerator(
        "linux.linux_security.integrity_checker.profile",
        IntegrityCheckerRule::class.java
    )

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        // The when has no else branch, so a target OID other than these two writes no JSON at all.
        when (targetOid) {
            "linux.linux_security.integrity_checker.profile" ->
                tableGenerator.writeValue(policyExport, targetOid, json)
            "linux.linux_security.integrity_checker.profile_additions" ->
                writeProfileAdditions(policyExport, json)
        }
    }

    private fun writeProfileAdditions(policyExport: PolicyExport, json: JsonGenerator) {
        json.writeStartArray()

        // Rules with an empty excludePatterns list are skipped, so if no rule has patterns the
        // output is just an empty array.
        tableGenerator.getTableContent(policyExport).forEach { rule ->
            if (rule.excludePatterns.isNotEmpty()) {
                json.writeStartObject()

                json.writeFieldName("exclude_patterns")
                json.writeStartArray()
                // Patterns are written as plain strings in list order, e.g. ["*.log", "*.tmp"],
                // followed by the rule's path.
                rule.excludePatterns.forEach(json::writeString)
                json.writeEndArray()

                json.field("path", rule.path)

                json.writeEndObject()
            }
        }

        json.writeEndArray()
    }

}
