/*
 * Extension helpers that build Solr requests and documents from SearchField values rather than raw
 * field names. jsonQuery opens a JSON object on a Jackson generator and runs the caller's block
 * inside it. The nested builders (fields, facets, fieldFacet, filters) each open an array or
 * object, run their block, then close it, so they are meant to be called inside that block. The
 * update helpers write Solr atomic-update maps and record each updated field's name under
 * CommonField.FIELDS.
 */
package com.telteno.fspms.service.search

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.util.time.formatToUTC
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SortConfig
import com.telteno.fspms.api.search.SortOrder

import java.io.StringWriter

import org.apache.solr.common.SolrDocument
import org.apache.solr.common.SolrInputDocument
import org.apache.solr.common.SolrInputField
import org.apache.solr.common.params.AppendedSolrParams
import org.apache.solr.common.params.MultiMapSolrParams
import org.apache.solr.common.params.SolrParams

/**
 * The given parameters are appended after this receiver's parameters in a combined view.
 */
operator fun SolrParams.plus(params: Map<String, Array<String>>): SolrParams =
    AppendedSolrParams.wrapAppended(this, MultiMapSolrParams(params))

/**
 * flush is needed before toString because the generator buffers output; without it the returned
 * string could be incomplete.
 */
inline fun jsonQuery(query: JsonGenerator.() -> Unit): String {
    val writer = StringWriter()
    val json = JsonUtils.jsonFactory().createGenerator(writer)
    json.writeStartObject()
    json.query()
    json.writeEndObject()
    json.flush()
    return writer.toString()
}

/**
 * The returned pair has the shape the plus operator expects once it is put into a map.
 */
fun returnFields(vararg fields: SearchField): Pair<String, Array<String>> {
    return "fl" to fields.map { it.fieldName }.toTypedArray()
}

fun JsonGenerator.query(query: String) {
    field("query", query)
}

inline fun JsonGenerator.fields(fields: JsonGenerator.() -> Unit) {
    writeFieldName("fields")
    writeStartArray()
    fields()
    writeEndArray()
}

inline fun JsonGenerator.facets(facets: JsonGenerator.() -> Unit) {
    writeFieldName("facet")
    writeStartObject()
    facets()
    writeEndObject()
}

/**
 * With the default empty block this writes a plain terms facet; any options land in the same
 * object after type and field.
 */
inline fun JsonGenerator.fieldFacet(field: SearchField, options: JsonGenerator.() -> Unit = {}) {
    writeFieldName(field.fieldName)
    writeStartObject()
    field("type", "terms")
    field("field", field.fieldName)
    options()
    writeEndObject()
}

fun JsonGenerator.offset(offset: Int) {
    field("offset", offset)
}

fun JsonGenerator.limit(limit: Int) {
    field("limit", limit)
}

fun JsonGenerator.allBuckets() {
    field("allBuckets", true)
}

fun JsonGenerator.numBuckets() {
    field("numBuckets", true)
}

fun JsonGenerator.sortBy(field: SearchField, order: SortOrder) {
    field("sort", SortConfig(field, order).solrQuery)
}

inline fun JsonGenerator.filters(filters: JsonGenerator.() -> Unit) {
    writeFieldName("filter")
    writeStartArray()
    filters()
    writeEndArray()
}

operator fun SolrDocument.get(field: SearchField): Any? = get(field.fieldName)
operator fun SolrInputDocument.get(field: SearchField): SolrInputField? = get(field.fieldName)
operator fun Map<String, Any?>.get(field: SearchField): Any? = get(field.fieldName)

fun SolrInputDocument.addField(field: SearchField, value: Any?) : Unit = addField(field.fieldName, value)
fun SolrInputDocument.addFieldUpdate(field: SearchField, value: Any?) {
    addField(field.fieldName, mapOf("set" to value))
    registerFieldIfNeeded(field)
}

fun SolrInputDocument.addDateFieldUpdate(field: SearchField, value: Long) {
    // Field names ending in "_dts" have the date appended; any other field has its value replaced.
    // For example, "created_dts" receives {"add": date}.
    val action = if (field.fieldName.endsWith("_dts")) "add" else "set"
    addField(field.fieldName, mapOf(action to formatToUTC(value)))
    registerFieldIfNeeded(field)
}

// Records the updated field's name in the document's list of fields.
private fun SolrInputDocument.registerFieldIfNeeded(field: SearchField) {
    // The first update on a document creates FIELDS as {"add": {name}}; each later update swaps in
    // a new map whose set also holds the new name, and a name already present is not added twice.
    val fieldsField = getField(CommonField.FIELDS.fieldName)
    if (fieldsField == null) {
        addField(CommonField.FIELDS, mapOf("add" to setOf(field.fieldName)))
    } else {
        @Suppress("UNCHECKED_CAST")
        val existingValue = fieldsField.value as Map<String, Set<String>>
        val set = existingValue["add"]
        fieldsField.value = mapOf("add" to set?.plus(field.fieldName))
    }
}
