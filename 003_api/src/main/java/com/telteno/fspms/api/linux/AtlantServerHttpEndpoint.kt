/*
 * Models a server HTTP endpoint that Jackson reads from snake_case JSON, ignoring unknown keys,
 * and writeJson writes it back under the same key names. Unlike the scanning endpoint it has no
 * license, so its row always shows the address and port.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class AtlantServerHttpEndpoint(
    override val address: String,
    override val port: Int,
    val tlsCertificate: String = "",
    val tlsKey: String = ""
) : HttpEndpoint(),
    JsonSerializable {

    override val name: String = address

    /**
     * Port 8443 appears as the text "8443" in the second cell.
     */
    override val columnVisualRepresentations = listOf(address, port.toString())

    override fun writeJson(json: JsonGenerator) {
        with(json) {
            writeStartObject()
            field("address", address)
            field("port", port)
            // Empty TLS values are still written, as empty strings.
            field("tls_certificate", tlsCertificate)
            field("tls_key", tlsKey)
            writeEndObject()
        }
    }
}
