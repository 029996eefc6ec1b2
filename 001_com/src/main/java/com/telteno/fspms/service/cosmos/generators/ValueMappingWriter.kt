/*
 * Serializes policy values through a fixed lookup map, and any unmapped value is written as JSON
 * null.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

class ValueMappingWriter(private val valueMapping: Map<String, Any?>) : ValueWriter {

    override fun write(json: JsonGenerator, value: String) {
        json.writeObject(valueMapping[value])
    }
}
