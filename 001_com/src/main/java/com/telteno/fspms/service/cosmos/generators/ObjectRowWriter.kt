/*
 * Turns one row of strings into a JSON object, emitting one field per configured Property in
 * constructor order, each written by that property's own writer.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

class ObjectRowWriter(private vararg val properties: Property) : RowWriter {
    override fun write(json: JsonGenerator, row: List<String>) {
        json.writeStartObject()
        for (property in properties) {
            json.writeFieldName(property.name)
            // Each property picks its value from the row itself.
            property.writer.write(json, property.valueSource(row))
        }
        json.writeEndObject()
    }
}
