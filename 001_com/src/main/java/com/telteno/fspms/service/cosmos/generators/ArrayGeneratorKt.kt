/*
 * Shared writer helpers for generators: a row writer that emits a single column, column
 * extractors, and value writers for plain strings, raw JSON and the ONE_IS_TRUE mapping.
 */
@file:JvmName("ArrayGeneratorKt")

package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write

fun stringRowWriter(columnIndex: Int) = object : RowWriter {
  override fun write(json: JsonGenerator, row: List<String>) {
    json.write(row[columnIndex])
  }
}
/**
 * List indexing throws IndexOutOfBoundsException when the row has no such column.
 */
fun column(index: Int) = { row: List<String> -> row[index] }
/**
 * Falls back to the default when the row is too short, e.g. index 2 on a two-column row.
 */
fun column(index: Int, default: String) = { row: List<String> ->
  if (row.size > index) row[index] else default
}

val STRING_WRITER = object : ValueWriter {
  override fun write(json: JsonGenerator, value: String) {
    json.writeString(value)
  }
}

/**
 * The value is inserted verbatim, so it must already be valid JSON.
 */
val RAW_JSON_WRITER = object : ValueWriter {
  override fun write(json: JsonGenerator, value: String) {
    json.writeRawValue(value)
  }
}

val ONE_IS_TRUE_WRITER = ValueMappingWriter(ONE_IS_TRUE)
