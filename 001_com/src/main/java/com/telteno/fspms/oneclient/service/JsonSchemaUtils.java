/*
 * Turns a raw JSON document into a draft-4 JSON Schema for use with the validation context built
 * here. convertToJsonSchemaNode takes the object at /data/eff_schema and makes it an object schema
 * whose properties are its object-valued fields. It then forbids undeclared properties on every
 * nested object schema reached through properties.
 */
package com.telteno.fspms.oneclient.service;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.telteno.common.json.util.JsonUtils;
import com.networknt.schema.JsonMetaSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.ValidationContext;

public class JsonSchemaUtils {
    public static final JsonPointer EFF_SCHEMA_POINTER = JsonPointer.compile("/data/eff_schema");
    public static final JsonPointer VALUES_POINTER = JsonPointer.compile("/values");
    public static final JsonPointer LOCAL_PROPERTIES_POINTER = JsonPointer.compile("/properties");
    public static final JsonPointer LOCAL_TYPE_POINTER = JsonPointer.compile("/type");

    public static ValidationContext createValidationContext() {
        return new ValidationContext(JsonMetaSchema.getDraftV4(), JsonSchemaFactory.getInstance());
    }

    public static JsonNode convertToJsonSchemaNode(JsonNode rawNode) {
        // The deep copy keeps the caller's node unchanged, since the steps below edit in place.
        JsonNode jsonSchema = rawNode.deepCopy();
        // A missing or non-object value is returned as it is; a missing path gives Jackson's
        // missing node.
        JsonNode effSchema = jsonSchema.at(EFF_SCHEMA_POINTER);

        if (effSchema.isObject()) {
            ObjectNode effSchemaNode = (ObjectNode) effSchema;
            effSchemaNode.set("type", TextNode.valueOf("object"));
            ObjectNode effSchemaProperties = JsonUtils.objectMapper().createObjectNode();

            // Object-valued fields become the schema's properties
            for (var fields = effSchemaNode.fields(); fields.hasNext(); ) {
                var entry = fields.next();
                if (entry.getValue().isObject()) {
                    effSchemaProperties.set(entry.getKey(), entry.getValue().deepCopy());
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    // Non-object fields, such as the "type" just set, stay on the schema node.
                    fields.remove();
                }
            }

            // This is set after the loop so the new properties object is not itself moved. For
            // example, {"a":{"type":"string"},"title":"x"} becomes
            // {"title":"x","type":"object","properties":{"a":{"type":"string"}}}, plus
            // additionalProperties false.
            effSchemaNode.set("properties", effSchemaProperties);
            recursivelySetAdditionalProperties(effSchema);
        }

        return effSchema;
    }

    private static void recursivelySetAdditionalProperties(JsonNode root) {
        // A node without "type" gives a missing node, so such nested objects are skipped.
        if (root.isObject() && root.at(LOCAL_TYPE_POINTER).asText().equals("object")) {
            ((ObjectNode) root).set("additionalProperties", BooleanNode.FALSE);
            // Only properties is descended into, so object schemas under other keywords are left
            // unchanged.
            JsonNode properties = root.at(LOCAL_PROPERTIES_POINTER);
            if (properties.isObject()) {
                for (var fields = properties.fields(); fields.hasNext(); ) {
                    recursivelySetAdditionalProperties(fields.next().getValue());
                }
            }
        }
    }
}
