package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

/**
 * Base class for serializing a policy value.
 */
interface ValueWriter {

    /**
     * Writes a value into a Json generator.
     */
    fun write(json: JsonGenerator, value: String)
}
