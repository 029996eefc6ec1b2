/*
 * Lets a supplier override the value a single-source generator would write, while keeping that
 * generator's formatting.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

class SupplierValueGenerator(
    private val delegate: SingleSourceSettingGenerator,
    private val supplier: Supplier
) : SettingGenerator(delegate.targetOids) {

    /**
     * Read live from the delegate, whereas targetOids is copied once at construction.
     */
    override val sourceOids: Set<String>
        get() = delegate.sourceOids

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val value = supplier[policyExport, targetOid, json]
        if (value != null) {
            delegate.writeValue(value, json, policyExport)
        } else {
            // With no supplied value, the delegate's normal setting lookup runs.
            delegate.writeValue(policyExport, targetOid, json)
        }
    }
}
