/*
 * Models a file-integrity rule for a path as a table row and as JSON; the row shows all five
 * fields, while the JSON holds the path, the attribute flags and the two action ids.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field
import com.telteno.fspms.api.policy.CosmosTableItem

data class IntegrityCheckerRule(
        val path: String,
        val verifyAttributes: List<VerifyAttribute>,
        val readAction: Action,
        val writeAction: Action,
        val excludePatterns: List<String> = emptyList()) : CosmosTableItem(), JsonSerializable {

    override val name: String = path

    /**
     * Recomputed on each read; attributes are joined with the default ", " separator, while
     * exclude patterns are joined with a bare comma.
     */
    override val columnVisualRepresentations: List<String>
        get() = listOf(
                path,
                verifyAttributes.joinToString { it.displayName },
                readAction.displayName,
                writeAction.displayName,
                excludePatterns.joinToString(separator = ","))

    override fun writeJson(json: JsonGenerator) {
        json.writeStartObject()
        json.field("path", path)
        json.writeFieldName("verify_attributes")
        json.writeStartObject()
        // Writes a flag for every VerifyAttribute value, true only when it is in verifyAttributes,
        // so unlisted attributes still appear as false.
        VerifyAttribute.values().forEach { json.field(it.id, it in verifyAttributes) }
        json.writeEndObject()
        json.field("read_action", readAction.id)
        json.field("write_action", writeAction.id)
        json.writeEndObject()
    }
}
