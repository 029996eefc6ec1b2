/*
 * Writes one policy table as a JSON array. The rows stored under sourceOid are read through
 * CosmosEffectivePoliciesWrapper, which receives both the effective policies and the default
 * settings. Each row is parsed into clazz and then writes its own JSON. Rows for which
 * JsonUtils.fromJson returns null are dropped by mapNotNull. The targetOid defaults to sourceOid.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExport

open class TableGenerator<T : JsonSerializable>(
    sourceOid: String,
    private val clazz: Class<T>,
    targetOid: String = sourceOid
) : SingleSourceGenerator(sourceOid, targetOid) {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val tableContent = getTableContent(policyExport)
        // An empty table still produces an empty array, [], rather than no value.
        json.writeStartArray()
        tableContent
            .forEach { element -> element.writeJson(json) }
        json.writeEndArray()
    }

    // Each table row is stored as a JSON string in the first value of the entry
    internal fun getTableContent(policyExport: PolicyExport): List<T> =
        CosmosEffectivePoliciesWrapper(policyExport.effectivePolicies, policyExport.defaultSettings)
            .getTable(sourceOid)
            .mapNotNull { JsonUtils.fromJson(it.value[0], clazz) }
}
