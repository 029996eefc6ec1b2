/*
 * Resolves JSON object keys to search fields through toSearchField, mapping unknown names to
 * UnknownField.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.KeyDeserializer

internal object SearchFieldKeyDeserializer : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext): Any {
        return key.toSearchField()
    }
}
