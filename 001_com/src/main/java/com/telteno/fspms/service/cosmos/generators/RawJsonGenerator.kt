/*
 * Copies the source setting's value into the output untouched. writeRawValue does no quoting or
 * escaping, so the stored string must already be valid JSON text.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

class RawJsonGenerator : SingleSourceSettingGenerator {
    constructor(sourceOid: String, targetOids: Set<String>) : super(sourceOid, targetOids)
    /**
     * With no target given, the setting is published under its own source OID.
     */
    constructor(sourceOid: String, targetOid: String = sourceOid) : this(sourceOid, setOf(targetOid))

    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.writeRawValue(value)
    }
}
