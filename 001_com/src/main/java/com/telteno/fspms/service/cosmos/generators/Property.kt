/*
 * A named field, its writer, and how its value comes from a row.
 */
package com.telteno.fspms.service.cosmos.generators

data class Property(val name: String, val writer: ValueWriter, val valueSource: (List<String>) -> String) {
    constructor(columnIndex: Int, name: String, writer: ValueWriter) : this(name, writer, column(columnIndex))
}
