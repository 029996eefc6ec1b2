/*
 * Wraps a search hit as a read-only map from fields to values and renders those values as text or
 * dates. Single values and collections take the same paths, and collection elements are joined
 * with spaces.
 */
package com.telteno.fspms.api.search

import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.Date

data class SearchDocument(private val data: Map<SearchField, Any>) : Map<SearchField, Any> by data,
  Serializable {
  @get:JsonIgnore
  val id get() = getValue(CommonField.ID).toString()

  /**
   * A missing field or a null element becomes defaultValue without localization. Every other value
   * goes through field.getLocalizedValue.
   */
  fun getStringValue(field: SearchField, defaultValue: String = ""): String {
    return when (val value = get(field)) {
      is Iterable<Any?> -> value.map {
        if (it == null) defaultValue else field.getLocalizedValue(it.toString())
      }.joinToString(" ")
      else -> if (value == null) defaultValue else field.getLocalizedValue(value.toString())
    }
  }

  /**
   * Works like getStringValue but skips localization and writes dates as epoch milliseconds. For
   * example, a Date at 1000 ms gives "1000".
   */
  fun getRawStringValue(field: SearchField, defaultValue: String = ""): String {
    return when (val value = get(field)) {
      is Iterable<Any?> -> value.map {
        when (it) {
          null -> defaultValue
          is Date -> "${it.time}"
          else -> it.toString()
        }
      }.joinToString(" ")
      else -> if (value == null) defaultValue else if (value is Date) "${value.time}" else value.toString()
    }
  }

  private fun getStringValue(field: SearchField, transform: (Any?) -> String): String {
    return when (val value = get(field)) {
      is Iterable<Any?> -> value.map { transform(it) }.joinToString(" ")
      else -> transform(value)
    }
  }

  fun getLocalizedProperty(field: SearchField, getter: (SearchField) -> Any? = { getStringValue(it) }) =
    LocalizedProperty(field.localizedName, getter(field))

  /**
   * Returns null for a missing field. An empty collection throws IllegalStateException.
   */
  fun getDateValue(field: SearchField) =
    when (val value = get(field)) {
      // Multi-valued fields yield their latest date
      is Iterable<*> -> (value as List<Date>).maxOrNull() ?: throw IllegalStateException()
      null -> null
      else -> value as Date
    }

  @get:JsonIgnore
  val hostName get() = getStringValue(HostField.HOST_DISPLAY_NAME)
}
