package com.telteno.common.json.util

import com.fasterxml.jackson.core.JsonGenerator

/**
 * A null receiver gives the text "null".
 */
fun Any?.toJson(): String = JsonUtils.toJson(this)

fun Any?.toPrettyJson(): String = JsonUtils.toPrettyJson(this)

/**
 * Writes the value: null, strings, booleans and numbers directly, a [JsonSerializable] by itself,
 * anything else (collections, maps, JSON nodes, beans) with the shared object mapper.
 */
fun JsonGenerator.write(value: Any?) {
    // Strings, booleans and whole numbers are matched before the mapper fallback; other numbers
    // such as Double go through the mapper. A JsonSerializable always writes itself with its own
    // writeJson.
    when (value) {
        null -> writeNull()
        is String -> writeString(value)
        is Boolean -> writeBoolean(value)
        is Int -> writeNumber(value)
        is Long -> writeNumber(value)
        is JsonSerializable -> value.writeJson(this)
        else -> JsonUtils.objectMapper().writeValue(this, value)
    }
}

fun JsonGenerator.field(name: String, value: Any?) {
    writeFieldName(name)
    write(value)
}

/**
 * Writes the value as it is, so it must be valid JSON; null is written as null.
 */
fun JsonGenerator.rawField(name: String, rawJson: String?) {
    writeFieldName(name)
    // writeRawValue does not check the text, so invalid JSON goes into the output unchanged.
    if (rawJson == null) writeNull() else writeRawValue(rawJson)
}

fun JsonGenerator.serializableField(name: String, value: JsonSerializable?) {
    writeFieldName(name)
    if (value == null) writeNull() else value.writeJson(this)
}

/**
 * A return out of content skips writeEndObject and leaves the object open; the same holds for the
 * other builders.
 */
inline fun JsonGenerator.obj(content: JsonGenerator.() -> Unit) {
    writeStartObject()
    content()
    writeEndObject()
}

inline fun JsonGenerator.array(content: JsonGenerator.() -> Unit) {
    writeStartArray()
    content()
    writeEndArray()
}

inline fun JsonGenerator.objField(name: String, content: JsonGenerator.() -> Unit) {
    writeFieldName(name)
    obj(content)
}

inline fun JsonGenerator.arrayField(name: String, content: JsonGenerator.() -> Unit) {
    writeFieldName(name)
    array(content)
}
