/*
 * Turns rows of a table-valued policy source into a JSON array of proxy auto-selection addresses,
 * one object per kept row. The inherited array generator gets the source and target identifiers, a
 * row filter, and ordered properties, each pairing an output field with a writer and a function
 * reading the row.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.server.ServerAddressUtils
import com.telteno.fspms.api.policy.ProxyAutoSelectionMethod
import com.telteno.fspms.service.cosmos.generators.ArrayGenerator
import com.telteno.fspms.service.cosmos.generators.Property
import com.telteno.fspms.service.cosmos.generators.RAW_JSON_WRITER
import com.telteno.fspms.service.cosmos.generators.STRING_WRITER
import com.telteno.fspms.service.cosmos.generators.ValueWriter
import com.telteno.fspms.service.cosmos.generators.column

/**
 * Rows whose enabled column is exactly "0" are dropped; any other value, an empty string included,
 * keeps the row.
 */
class PmpListGenerator : ArrayGenerator(
    sourceOid = "1.3.6.1.4.1.2213.42.1.11.20.50",
    targetOid = "windows.policy_manager.proxy_auto_selection.addresses",
    rowFilter = { it[PMP_ENABLED_INDEX] != "0" },
    properties = arrayOf(
        Property("host", STRING_WRITER, { ServerAddressUtils.extractHostAndPort(it[PMP_ADDRESS_INDEX]).left }),
        Property("http_port", RAW_JSON_WRITER, { ServerAddressUtils.extractHostAndPort(it[PMP_ADDRESS_INDEX]).right }),
        Property("https_port", RAW_JSON_WRITER, column(PMP_HTTPS_PORT_INDEX, "443")),
        Property("matching_criteria_method", object : ValueWriter {
            // The MIB identifier read from the row is mapped to the API identifier of the
            // auto-selection method before being written as a JSON string.
            override fun write(json: JsonGenerator, value: String) =
                json.writeString(ProxyAutoSelectionMethod.resolveByMibId(value).id)
        }, column(PMP_MATCHING_CRITERIA_METHOD, ProxyAutoSelectionMethod.ALWAYS.mibId)),
        Property("matching_criteria_value", STRING_WRITER, column(PMP_MATCHING_CRITERIA_VALUE, ""))
    )
) {
    companion object {
        private const val PMP_ADDRESS_INDEX = 1
        private const val PMP_ENABLED_INDEX = 2
        private const val PMP_HTTPS_PORT_INDEX = 3
        private const val PMP_MATCHING_CRITERIA_METHOD = 5
        private const val PMP_MATCHING_CRITERIA_VALUE = 6
    }
}
