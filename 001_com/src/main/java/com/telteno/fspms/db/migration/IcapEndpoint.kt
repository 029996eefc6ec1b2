/*
 * A table row for an ICAP endpoint that shows enabled, address and port as columns. It serializes
 * to JSON only when enabled, and a disabled endpoint writes nothing.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field

data class IcapEndpoint(
    val enabled: Boolean,
    val address: String,
    val port: Int,
    val license: License = License(Product.ATLANT, "")
) : CosmosTableItem(),
    JsonSerializable {
    override fun getColumnVisualRepresentations() = listOf(enabled.toString(), address, port.toString())

    override fun writeJson(json: JsonGenerator) {
        // The output nests the license product id and key in a license object, followed by address
        // and port.
        if (enabled) {
            json.writeStartObject()
            json.writeFieldName("license")
            json.writeStartObject()
            json.field("product", license.product.id)
            json.field("key", license.key)
            json.writeEndObject()
            json.field("address", address)
            json.field("port", port)
            json.writeEndObject()
        }
    }
}
