/*
 * Models a scanning HTTP endpoint that Jackson reads from snake_case JSON, ignoring unknown keys.
 * writeJson writes it back out under the same key names. Its license decides which address and
 * port cells it shows in the table.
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
data class AtlantScanningHttpEndpoint(
    override val address: String,
    override val port: Int,
    val license: License = License(ATLANT_PRODUCT_NAME, ""),
    val tlsCertificate: String = "",
    val tlsKey: String = ""
) : HttpEndpoint(),
    JsonSerializable {

    /**
     * The address also serves as the row name, so two endpoints with the same address share a
     * name.
     */
    override val name: String = address

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class License(
        val product: String,
        val key: String
    )

    // Only Atlant licenses show the address and port in the table
    override val columnVisualRepresentations = if (license.product == ATLANT_PRODUCT_NAME) {
        /**
         * For example, address "scan-host" with port 443 gives the cells "scan-host" and "443".
         */
        listOf(address, port.toString())
    } else {
        // Any other product still yields two cells, both null, so the row keeps its two columns.
        listOf(null, null)
    }

    override fun writeJson(json: JsonGenerator) {
        with(json) {
            writeStartObject()
            field("license", license)
            field("address", address)
            field("port", port)
            // The TLS fields default to empty strings and are written even when they are empty.
            field("tls_certificate", tlsCertificate)
            field("tls_key", tlsKey)
            writeEndObject()
        }
    }
}
