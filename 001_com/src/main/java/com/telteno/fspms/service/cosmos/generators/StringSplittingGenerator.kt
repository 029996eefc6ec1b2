package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.policy.PolicyExport

/**
 * Writes a multi-line string setting (one item per line, e.g. paths) as a JSON array of its lines,
 * trimmed, with blank lines left out.
 */
class StringSplittingGenerator(sourceOid: String, targetOid: String = sourceOid) :
    SingleSourceSettingGenerator(sourceOid, targetOid) {

    override fun writeValue(value: String, json: JsonGenerator, policyExport: PolicyExport) {
        json.writeStartArray()
        // Splits on \n, \r\n and \r; " C:\a \n\n D:\b" gives ["C:\a", "D:\b"], an empty value
        // gives [].
        value.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { json.writeString(it) }
        json.writeEndArray()
    }
}
