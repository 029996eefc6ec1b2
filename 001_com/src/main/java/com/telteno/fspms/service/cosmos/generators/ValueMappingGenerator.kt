package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

/**
 * A string generator that replaces a value with another value.
 *
 * Useful for converting e.g., values [0,1] to ['true','false'].
 *
 * Values that have no mapping are not written.
 */
open class ValueMappingGenerator(sourceOid: String, targetOids: Set<String>, private val valueMapping: Map<String, Any>) :
    SingleSourceSettingGenerator(sourceOid, targetOids) {

    /**
     * Convenience form for a single target oid.
     */
    constructor(sourceOid: String, targetOid: String, valueMapping: Map<String, Any>) : this(
        sourceOid,
        setOf(targetOid),
        valueMapping
    )

    /**
     * An unmapped value writes nothing at all, not even null, so the caller must tolerate a
     * missing value.
     */
    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        valueMapping[value]?.run {
            json.writeObject(this)
        }
    }
}
