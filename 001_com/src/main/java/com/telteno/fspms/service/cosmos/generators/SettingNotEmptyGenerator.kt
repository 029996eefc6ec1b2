/*
 * Publishes whether the source setting has a value: true for a non-empty string, false for an
 * empty one.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

class SettingNotEmptyGenerator(sourceOid: String, targetOid: String) :
    SingleSourceSettingGenerator(sourceOid, targetOid) {

    /**
     * A missing setting never reaches here, so nothing is written rather than false.
     */
    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.writeBoolean(value.isNotEmpty())
    }
}
