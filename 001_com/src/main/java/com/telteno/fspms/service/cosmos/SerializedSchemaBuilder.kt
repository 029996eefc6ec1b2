/*
 * Re-serializes the schema's /data/eff_schema subtree into one pooled Netty buffer as
 * {"data":{"eff_schema":{...}}}, cutting the output into protected slices as it writes. Each
 * property gets a dotted oid from its key path. An oid in excludes gets a SchemaPart of its own,
 * and an oid with a generator has its default value sliced apart and recorded as a SchemaSetting
 * of the current part. The constructor does all the writing, so build only hands the buffer and
 * parts to SerializedSchema, which owns releasing the buffer.
 */
package com.telteno.fspms.service.cosmos

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.DoubleNode
import com.fasterxml.jackson.databind.node.FloatNode
import com.fasterxml.jackson.databind.node.IntNode
import com.fasterxml.jackson.databind.node.LongNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import com.telteno.fspms.service.cosmos.generators.SettingGenerator

/**
 * Edits schema JSON and outputs it as a serialized schema.
 */
internal class SerializedSchemaBuilder(
  schema: JsonNode,
  private val excludes: Set<String>,
  private val generators: Map<String, SettingGenerator>
) {
  /**
   * Not released here; ownership passes with build to the SerializedSchema.
   */
  private val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.byteBufAllocator.buffer()
  private val json = buffer.jsonGenerator()

  /**
   * The part receiving the next slice and settings; nextPart replaces it at each excluded field's
   * boundaries.
   */
  private var currentSchemaPart = SchemaPart()
  private val schemaParts = arrayListOf(currentSchemaPart)

  init {
    json.writeStartObject()
    json.writeFieldName("data")
    json.writeStartObject()
    json.writeFieldName("eff_schema")
    val apply = schema.at("/data/eff_schema")
    writeSchemaNodes(apply, oid = "")
    json.writeEndObject()
    json.writeEndObject()
    json.flush()
    // Whatever follows the last cut, at least the closing braces, becomes the final part's tail.
    currentSchemaPart.tail = buffer.protect()
  }

  fun build(): SerializedSchema {
    return SerializedSchema(buffer, schemaParts)
  }

  private fun writeSchemaNodes(node: JsonNode, oid: String) {
    json.writeStartObject()
    node.fields().forEach { nested ->
      val subOid = if (oid.isEmpty()) nested.key else "$oid.${nested.key}"
      if (excludes.contains(subOid)) {
        // Cutting both before and after puts the excluded field, name and value, alone in a part
        // tagged with its oid; what follows goes to a part with a null oid.
        nextPart(oid = subOid)
        writeSchemaField(nested, subOid)
        nextPart(oid = null)
      } else {
        writeSchemaField(nested, subOid)
      }
    }
    json.writeEndObject()
  }

  private fun nextPart(oid: String?) {
    // Flush first: the generator buffers its output, and unflushed bytes would land in the wrong
    // slice.
    json.flush()
    currentSchemaPart.tail = buffer.readSlice().protect()
    currentSchemaPart = SchemaPart(oid)
    schemaParts += currentSchemaPart
  }

  private fun writeSchemaField(node: Map.Entry<String, JsonNode>, oid: String) {
    json.writeFieldName(node.key)
    writeSchemaNode(node.value, oid)
  }

  private fun writeSchemaNode(node: JsonNode, oid: String) {
    json.writeStartObject()
    if (isTerminal(node)) {
      if (isOverridable(oid)) {
        writeOverridableNodeProperties(node, oid)
      } else {
        writeNodeProperties(node)
      }
    } else {
      writeSchemaNodeProperties(node, oid)
    }
    json.writeEndObject()
  }

  private fun writeOverridableNodeProperties(node: JsonNode, oid: String) {
    // readonly is not written out, and default is written last so that its value can be sliced off
    lateinit var defaultValue: JsonNode
    var readOnly = false
    node.fields().forEach {
      when (it.key) {
        "default" -> defaultValue = it.value
        "readonly" -> readOnly = it.value.booleanValue()
        else -> {
          json.writeFieldName(it.key)
          writeJsonNode(it.value)
        }
      }
    }
    // write default field
    json.writeFieldName("default")
    json.flush()
    // The extra byte covers the colon the generator emits before the value, so start ends just
    // before the default's bytes.
    val startPos = buffer.readableBytes() + 1
    writeJsonNode(defaultValue)
    json.flush()

    val start = buffer.readSlice(startPos).protect()
    // This slice holds only the default value; the closing brace written afterwards falls into the
    // next slice.
    val end = buffer.readSlice().protect()

    currentSchemaPart.schemaSettings += SchemaSetting(oid, start, end, readOnly)
  }

  private fun writeSchemaNodeProperties(node: JsonNode, oid: String) {
    node.fields().forEach {
      json.writeFieldName(it.key)
      if (it.key == "properties") {
        // Passing oid unchanged keeps the properties key itself out of dotted oids.
        writeSchemaNodes(it.value, oid)
      } else {
        writeJsonNode(it.value)
      }
    }
  }

  private fun writeJsonNode(node: JsonNode) {
    when (node) {
      is ObjectNode -> {
        json.writeStartObject()
        writeNodeProperties(node)
        json.writeEndObject()
      }
      is ArrayNode -> {
        json.writeStartArray()
        node.forEach {
          writeJsonNode(it)
        }
        json.writeEndArray()
      }
      is BooleanNode -> json.writeBoolean(node.booleanValue())
      is TextNode -> json.writeString(node.textValue())
      is DoubleNode -> json.writeNumber(node.doubleValue())
      is FloatNode -> json.writeNumber(node.floatValue())
      is IntNode -> json.writeNumber(node.intValue())
      is LongNode -> json.writeNumber(node.longValue())
      is NullNode -> json.writeNull()
      else -> {
        // Other node kinds, such as big or decimal numbers or binary, are rejected.
        throw IllegalArgumentException("Unknown node type: $node")
      }
    }
  }

  private fun writeNodeProperties(node: JsonNode) {
    node.fields().forEach {
      json.writeFieldName(it.key)
      writeJsonNode(it.value)
    }
  }

  private fun isTerminal(node: JsonNode): Boolean {
    // Only type object with neither patternProperties nor dynamic true is recursed into; anything
    // else, such as type string, is written whole.
    val type = node["type"]?.textValue()
    val isTypeObjectNode = (type == "object") &&
        (node["patternProperties"] == null) &&
        (node["dynamic"]?.booleanValue() != true)
    return !isTypeObjectNode
  }

  private fun isOverridable(oid: String): Boolean = generators.containsKey(oid)
}
