/*
 * Each export format builds its Serializer from a writer and options.
 */
package com.telteno.fspms.service.search

import java.io.Writer

enum class DataExportFormat(val id: String) {
    CSV("csv") {
        override fun createSerializer(out: Writer, options: Map<String, String>): Serializer {
            val s = options["delimiter"]
            // Defaults to ';' and uses only the first character of the option.
            return CsvSerializer(out, if (s == null) ';' else s.first())
        }
    };

    abstract fun createSerializer(out: Writer, options: Map<String, String>): Serializer
}
