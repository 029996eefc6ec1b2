package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

/**
 * Base class for serializing a policy value.
 */
abstract class ValueWriter {

    /**
     * Writes a value into a Json generator.
     */
    abstract fun write(json: JsonGenerator, value: String)
}
