package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.policy.PolicyExport

/**
 * Emits the source setting as a string through the shared write extension. The class is open so
 * subclasses can reshape the value before it is written.
 */
open class StringGenerator(sourceOid: String, targetOid: String = sourceOid) :
    SingleSourceSettingGenerator(sourceOid, targetOid) {

    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.write(value)
    }
}
