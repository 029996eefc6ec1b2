package com.telteno.common.json.util

import com.fasterxml.jackson.core.JsonGenerator

/**
 * Something that writes itself as one JSON value.
 */
interface JsonSerializable {
    /**
     * Write exactly one value, because callers write a field name first and then call this.
     */
    fun writeJson(json: JsonGenerator)
}
