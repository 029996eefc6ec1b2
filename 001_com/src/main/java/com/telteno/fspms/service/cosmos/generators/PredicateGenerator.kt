/*
 * Wraps another generator and gates it with a predicate on the export and target OID. When the
 * predicate fails, no value is written and the lock flag becomes null.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

class PredicateGenerator(private val delegate: SettingGenerator, private val predicate: (PolicyExport, String) -> Boolean) :
    SettingGenerator(delegate.targetOids, delegate.sourceOids) {

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        if (predicate(policyExport, targetOid)) {
            delegate.writeValue(policyExport, targetOid, json)
        }
    }

    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        // The delegate is asked for its lock flag even when the predicate then discards it.
        val lockedOnClient = delegate.isLockedOnClient(policyExport, targetOid)
        return if (predicate(policyExport, targetOid)) lockedOnClient else null
    }
}
