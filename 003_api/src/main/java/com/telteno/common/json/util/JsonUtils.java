package com.telteno.common.json.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON conversions with one shared, configured {@link ObjectMapper}. Reading methods report
 * invalid JSON with {@link JsonParseException} and JSON that does not fit the type with
 * {@link JsonMappingException}; null input gives null.
 */
public final class JsonUtils {

    /**
     * The mapper is built once at class load and shared by all threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = configureObjectMapper(new JsonFactory());

    private JsonUtils() {
    }

    /**
     * The shared mapper; changing its configuration affects every user.
     */
    public static ObjectMapper objectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * The factory of the shared mapper; generators it creates can write any object.
     */
    public static JsonFactory jsonFactory() {
        // A factory passed to the ObjectMapper constructor gets the mapper as its codec, so
        // writeObject works on its generators.
        return OBJECT_MAPPER.getFactory();
    }

    /**
     * Creates a mapper on the factory with the configuration of the shared one: the modules found
     * on the classpath (Kotlin, Java time) are registered.
     */
    public static ObjectMapper configureObjectMapper(JsonFactory jsonFactory) {
        ObjectMapper mapper = new ObjectMapper(jsonFactory);
        // Only modules found by ServiceLoader on the runtime classpath are registered.
        mapper.findAndRegisterModules();
        return mapper;
    }

    public static String toJson(Object value) {
        try {
            // Writing to a String does no real I/O, so the checked exception is turned unchecked.
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String toPrettyJson(Object value) {
        try {
            return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) throws JsonParseException, JsonMappingException {
        // Null input returns null instead of failing.
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonParseException | JsonMappingException e) {
            throw e;
        } catch (JsonProcessingException e) {
            // Any other processing error is reported as a mapping error, to fit the declared
            // exceptions.
            throw JsonMappingException.fromUnexpectedIOE(e);
        }
    }

    public static <T> T fromJson(String json, TypeReference<T> type) throws JsonParseException, JsonMappingException {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonParseException | JsonMappingException e) {
            throw e;
        } catch (JsonProcessingException e) {
            throw JsonMappingException.fromUnexpectedIOE(e);
        }
    }

    /**
     * Reads the stream to its end; it is not closed. A read error other than bad JSON is thrown
     * as {@link UncheckedIOException}.
     */
    public static <T> T fromJson(InputStream json, Class<T> type) throws JsonParseException, JsonMappingException {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (JsonParseException | JsonMappingException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Like {@link #fromJson(String, Class)}, but returns null when the JSON cannot be read.
     */
    public static <T> T fromJsonQuietly(String json, Class<T> type) {
        try {
            return fromJson(json, type);
        } catch (JsonParseException | JsonMappingException e) {
            return null;
        }
    }

    public static List<String> fromJsonToListOfStrings(String json) throws JsonParseException, JsonMappingException {
        return fromJson(json, new TypeReference<List<String>>() { });
    }

    public static <T> List<T> fromJsonToListOfType(String json, Class<T> elementType)
            throws JsonParseException, JsonMappingException {
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json,
                    OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonParseException | JsonMappingException e) {
            throw e;
        } catch (JsonProcessingException e) {
            throw JsonMappingException.fromUnexpectedIOE(e);
        }
    }

    public static Map<String, String> fromJsonToMapOfStrings(String json) throws JsonParseException, JsonMappingException {
        return fromJson(json, new TypeReference<Map<String, String>>() { });
    }

    public static JsonNode readJsonNode(String json) throws JsonParseException, JsonMappingException {
        return fromJson(json, JsonNode.class);
    }

    /**
     * The text of the value at the path of field names, e.g. ("result", "sessionId"); numbers and
     * booleans are given as text.
     *
     * @throws IllegalArgumentException if the JSON is invalid or there is no value at the path
     */
    public static String getJsonFieldValue(String json, String... path) {
        String value = getJsonFieldValueSafely(json, path);
        if (value == null) {
            // The message joins the path with dots, e.g. "result.sessionId", and includes the
            // whole JSON.
            throw new IllegalArgumentException("No value at " + String.join(".", path) + " in " + json);
        }
        return value;
    }

    /**
     * Like {@link #getJsonFieldValue(String, String...)}, but returns null instead of throwing.
     */
    public static String getJsonFieldValueSafely(String json, String... path) {
        JsonNode node = getNode(json, path);
        // A JSON null counts as no value. Objects and arrays also count as no value, since asText
        // gives empty text for them.
        return node == null || node.isNull() || node.isContainerNode() ? null : node.asText();
    }

    /**
     * The elements of the array at the path; empty if there is no array there.
     */
    public static List<JsonNode> getJsonArrayFieldValues(String json, String... path) {
        List<JsonNode> values = new ArrayList<>();
        JsonNode node = getNode(json, path);
        if (node != null && node.isArray()) {
            // A value that is present but is not an array also gives an empty list.
            node.forEach(values::add);
        }
        return values;
    }

    private static JsonNode getNode(String json, String... path) {
        JsonNode node;
        try {
            // Invalid JSON is treated like a missing path.
            node = readJsonNode(json);
        } catch (JsonParseException | JsonMappingException e) {
            return null;
        }
        for (String field : path) {
            // Null JSON reads as a null node, and get returns null for a missing field or a node
            // that is not an object.
            if (node == null) {
                return null;
            }
            // Only field names are followed, so array elements cannot be reached by index.
            node = node.get(field);
        }
        return node;
    }
}
