package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator

abstract class RowWriter() {
    /**
     * Writes one row, where null cells are allowed, as JSON into the generator.
     */
    abstract fun write(json: JsonGenerator, row: List<String?>)
}
