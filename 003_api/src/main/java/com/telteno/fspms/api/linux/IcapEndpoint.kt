/*
 * Describes an ICAP endpoint both as a table row and as JSON; the license defaults to the ATLANT
 * product, whose id is written as license.product.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field

@JsonIgnoreProperties(ignoreUnknown = true)
data class IcapEndpoint(
        val enabled: Boolean,
        override val address: String,
        override val port: Int,
        val license: License = License(Product.ATLANT, "")
) : HttpEndpoint(), JsonSerializable {

    override val name: String = address

    override val columnVisualRepresentations: List<String> = listOf(
            enabled.toString(),
            address,
            port.toString()
    )

    /**
     * Writes one object holding a nested license object, the address and the port, but only when
     * enabled; a disabled endpoint emits no tokens at all.
     */
    override fun writeJson(json: JsonGenerator) {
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
