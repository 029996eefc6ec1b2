/*
 * Base for generators that produce one JSON value per target OID from a policy export. Lock state
 * defaults to null unless a subclass supplies it.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

abstract class SettingGenerator(open val targetOids: Set<String>, open val sourceOids: Set<String> = emptySet()) {
    constructor(targetOid: String) : this(setOf(targetOid))

    abstract fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator)
    open fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? = null
}
