package com.telteno.common.util.csv

import java.io.Writer

/**
 * Writes CSV records (RFC 4180): fields containing the delimiter, a quote or a line break are
 * quoted, quotes in them doubled; null fields are empty. Records end with CRLF.
 */
class CsvWriter(private val writer: Writer, private val delimiter: Char = ',') {

    fun writeFields(vararg fields: Any?) = writeFields(fields.asList())

    fun writeFields(fields: Iterable<Any?>) {
        var first = true
        for (field in fields) {
            // Writer.write(Int) writes the delimiter as one char.
            if (!first) writer.write(delimiter.code)
            first = false
            writer.write(escape(field?.toString() ?: ""))
        }
        // An empty field list still writes CRLF, giving an empty record.
        writer.write("\r\n")
    }

    /**
     * For example, a"b becomes "a""b" and a,b becomes "a,b"; plain fields are written as they are.
     */
    private fun escape(field: String): String =
        if (field.any { it == delimiter || it == '"' || it == '\r' || it == '\n' }) "\"" + field.replace("\"", "\"\"") + "\""
        else field
}
