/*
 * Fixes the two-step flow for single-source settings: fetch the source value, then hand the plain
 * string to a subclass to write.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

abstract class SingleSourceSettingGenerator : SingleSourceGenerator {
    constructor(sourceOid: String, targetOids: Set<String>) : super(sourceOid, targetOids)
    constructor(sourceOid: String, targetOid: String = sourceOid) : this(sourceOid, setOf(targetOid))

    /**
     * The final overrides route calls into overloads that also carry sourceOid, so subclasses
     * customise those overloads instead.
     */
    final override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        writeValue(policyExport, sourceOid, targetOid, json)
    }

    open fun writeValue(policyExport: PolicyExport, sourceOid: String, targetOid: String, json: JsonGenerator) {
        val settingValue = policyExport.domainPolicies.getSettingValue(sourceOid)
        // An absent setting writes nothing at all, so the caller gets no value for this target.
        if (settingValue != null) {
            writeValue(settingValue, json, policyExport)
        }
    }

    abstract fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport)

    /**
     * Here too, the lock query is routed to the overload that takes sourceOid.
     */
    final override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        return isLockedOnClient(sourceOid, policyExport, targetOid)
    }

    /**
     * The default ignores the sourceOid argument and falls back to SingleSourceGenerator, which
     * reads the lock for the class's own sourceOid.
     */
    open fun isLockedOnClient(sourceOid: String, policyExport: PolicyExport, targetOid: String): Boolean? {
        return super.isLockedOnClient(policyExport, targetOid)
    }
}
