package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

interface RowWriter {
    /**
     * Writes one row as JSON into the generator.
     */
    fun write(json: JsonGenerator, row: List<String>)
}
