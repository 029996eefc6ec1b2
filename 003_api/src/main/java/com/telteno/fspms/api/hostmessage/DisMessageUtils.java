package com.telteno.fspms.api.hostmessage;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.telteno.common.json.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Reads the JSON messages that 1Client hosts post to the DIS endpoints. A body holds either one
 * message, several messages one after another, or a JSON array of messages.
 */
public final class DisMessageUtils {

    private DisMessageUtils() {
    }

    /**
     * Reads a body of exactly one message. A body with more than one message gives
     * {@link UncheckedIOException}; JSON that does not fit the type is thrown as the
     * {@link com.fasterxml.jackson.databind.JsonMappingException} itself.
     */
    public static <T> T toMessage(String json, Class<T> type) {
        try (JsonParser parser = JsonUtils.jsonFactory().createParser(json)) {
            T message = JsonUtils.objectMapper().readValue(parser, type);
            // Any token after the first value counts as a second message; trailing whitespace
            // reads as end of input and passes.
            if (parser.nextToken() != null) {
                throw new UncheckedIOException(new JsonParseException(parser, "More than one message"));
            }
            return message;
        } catch (JsonProcessingException e) {
            // The Jackson exception is thrown as it is, unchecked and unwrapped, so callers can
            // catch its own type.
            throw DisMessageUtils.<RuntimeException>rethrow(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads every message of the body, in order.
     */
    public static <T> List<T> toMessages(String content, Class<T> type) {
        try {
            // A top-level array is unwrapped into its elements, so all three body forms give the
            // same list. An empty body gives an empty list.
            return JsonUtils.objectMapper().readerFor(type).<T>readValues(content).readAll();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Splits the body into the JSON text of each message, unchanged. The stream is read to its end
     * as UTF-8 and not closed.
     */
    public static List<String> toStringMessages(InputStream content) {
        try {
            String json = IOUtils.toString(content, StandardCharsets.UTF_8);
            List<String> messages = new ArrayList<>();
            try (JsonParser parser = JsonUtils.jsonFactory().createParser(json)) {
                JsonToken token = parser.nextToken();
                // For an array, its elements are the messages; otherwise each top-level value is
                // one.
                boolean array = token == JsonToken.START_ARRAY;
                if (array) {
                    token = parser.nextToken();
                }
                // Stops at the closing bracket of the array or at end of input, so an empty body
                // gives an empty list.
                while (token != null && token != JsonToken.END_ARRAY) {
                    // Offsets count chars of the decoded String, not bytes, so substring can use
                    // them directly.
                    int start = (int) parser.getTokenLocation().getCharOffset();
                    // Moves to the closing token of an object or array; a scalar is left as it is.
                    // For {"a":1} {"b":2} this yields {"a":1} and {"b":2}.
                    parser.skipChildren();
                    messages.add(json.substring(start, (int) parser.getCurrentLocation().getCharOffset()));
                    token = parser.nextToken();
                }
            }
            return messages;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The unchecked cast lets a checked exception leave without being declared or wrapped. The
     * method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }
}
