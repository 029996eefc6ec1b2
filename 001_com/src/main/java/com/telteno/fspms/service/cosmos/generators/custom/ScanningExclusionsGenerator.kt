/*
 * Emits a JSON array of scanning exclusions, but only when the enabling setting equals "1". Each
 * table row's first cell is parsed as JSON, kept if enabled and of a configured type and scope,
 * sorted by identifier, and written through the write callback. Lock state combines the enabling
 * setting and the table.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.exclusions.ExclusionType
import com.telteno.fspms.api.exclusions.ScanningExclusion
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SettingGenerator

class ScanningExclusionsGenerator(
	targetOid: String,
	private val types: Set<ExclusionType>,
	private val scopes: Set<ExclusionScope>,
	private val write: (JsonGenerator, ScanningExclusion) -> Unit = { json, s ->
		json.writeStartObject()
		json.field("object", s.identifier)
		json.writeEndObject()
		Unit
	},
) : SettingGenerator(
	setOf(targetOid),
	setOf("1.3.6.1.4.1.2213.12.1.111.2.100.100.49")
) {

	/**
	 * Write if enabled and there are exclusions of the configured types and scopes
	 */
	override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {

		val policies = policyExport.domainPolicies
		if (policies.getSettingValue("1.3.6.1.4.1.2213.12.1.111.2.100.100.49") != "1")
			return

		// A missing table or no surviving rows writes nothing, not even an empty array; rows that
		// parse to null are dropped.
		policies.getTableRows("windows.realtime_scanning.exclusions")?.values
			?.asSequence()
			?.mapNotNull { JsonUtils.fromJson(it[0], ScanningExclusion::class.java) }
			?.filter(ScanningExclusion::enabled)
			?.filter { types.contains(it.type) }
			?.filter { scopes.contains(it.scope) }
			?.toMutableList()
			?.also { it.sortBy(ScanningExclusion::identifier) }
			?.takeIf { it.isNotEmpty() }
			?.also {
				json.writeStartArray()
				it.asSequence().forEach { e -> write(json, e) }
				json.writeEndArray()
			}
	}

	override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean {
		val policies = policyExport.domainPolicies
		val enabled = policies.getSettingValue("1.3.6.1.4.1.2213.12.1.111.2.100.100.49") == "1"
		val enabledLocked = policies.getLockedOnClient("1.3.6.1.4.1.2213.12.1.111.2.100.100.49") == true
		val tableLocked = policies.getLockedOnClient("windows.realtime_scanning.exclusions") == true

		// For example, a disabled setting whose enabling setting is locked returns true even when
		// the table is unlocked.
		return (!enabled && enabledLocked) || tableLocked
	}
}
