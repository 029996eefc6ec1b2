/*
 * Represents one device-control allowed executable as a policy table item. It leaves indexValues
 * empty, so its inherited id is a random UUID, and it writes its own JSON.
 */
package com.telteno.fspms.api.policy

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field

data class DeviceControlAllowedExecutable(
        val enabled: Boolean,
        val hardwareId: String,
        val comment: String
) : CosmosTableItem(), JsonSerializable {

    override val name = hardwareId

    override val columnVisualRepresentations = listOf(enabled.toString(), hardwareId, comment)

    override fun writeJson(json: JsonGenerator) {
        json.writeStartObject()
        // The JSON keys differ from the property names.
        json.field("active", enabled)
        json.field("hardware_id", hardwareId)
        json.field("comments", comment)
        json.writeEndObject()
    }
}
