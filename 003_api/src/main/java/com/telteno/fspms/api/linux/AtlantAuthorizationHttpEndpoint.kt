/*
 * Describes an HTTP endpoint with TLS material. Jackson reads it and skips unknown fields, and it
 * writes itself back as snake_case JSON. Its table columns show address and port only for the
 * default product.
 */
package com.telteno.fspms.api.linux

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.json.util.field

@JsonIgnoreProperties(ignoreUnknown = true)
data class AtlantAuthorizationHttpEndpoint(
    override val address: String,
    override val port: Int,
    val product: String = "atlant",
    @JsonProperty("tls_certificate") val tlsCertificate: String = "",
    @JsonProperty("tls_key") val tlsKey: String = ""
) : HttpEndpoint(), JsonSerializable {

    override val name = address

    override val columnVisualRepresentations: List<String?>

    /**
     * Columns are fixed at construction: any product other than "atlant" shows two empty cells,
     * [null, null].
     */
    init {
        if(this.product == "atlant") {
            this.columnVisualRepresentations = listOf(address, port.toString())
        } else {
            this.columnVisualRepresentations = listOf(null, null)
        }
    }

    /**
     * Writes all five fields, the TLS key included, under the names the property annotations read.
     */
    override fun writeJson(json: JsonGenerator) {
        json.writeStartObject()
        json.field("product", this.product)
        json.field("address", this.address)
        json.field("port", this.port)
        json.field("tls_certificate", this.tlsCertificate)
        json.field("tls_key", this.tlsKey)
        json.writeEndObject()
    }
}
