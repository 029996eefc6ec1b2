/*
 * Reads a JSON text token as a field name through toSearchField, so unmatched names become
 * UnknownField instead of failing.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

internal object SearchFieldDeserializer : StdDeserializer<SearchField>(SearchField::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchField {
        return p.text.toSearchField()
    }
}
