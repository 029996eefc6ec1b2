package com.telteno.backweb.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messages exchanged with the Backweb (AUS) server: UTF-8 text, one "key=value" field per line.
 */
public final class BwMessageUtils {

    /** Backweb id the server assigned to this client, in the client details. */
    public static final Pattern BACKWEB_ID_PATTERN = Pattern.compile("(?m)^bw_id=(\\S+)\\s*$");

    /** One published presentation in a presentation list: id, cookie and block size. */
    public static final Pattern PRESENTATION_PATTERN =
            Pattern.compile("(?m)^prs=(\\d+);cookie=([^;\\s]*);block_size=(\\d+)\\s*$");

    private BwMessageUtils() {
    }

    /**
     * Fields with null values are left out; line breaks in values are replaced by spaces.
     */
    public static byte[] buildMessage(Map<String, String> fields) {
        StringBuilder message = new StringBuilder();
        fields.forEach((key, value) -> {
            if (value != null) {
                // Line breaks are folded to spaces, so a value cannot start a new field line. Keys
                // are written unchanged, and fields appear in the map's iteration order.
                message.append(key).append('=').append(value.replaceAll("[\\r\\n]+", " ")).append('\n');
            }
        });
        // An empty map, or one holding only null values, gives an empty message.
        return message.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * First group of the first match of the pattern in the message; null when there is none.
     */
    public static String parseDetails(byte[] details, Pattern pattern) {
        if (details == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(new String(details, StandardCharsets.UTF_8));
        // Matching is multiline, so ^ and $ anchor at each line, and only group 1 is returned.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * All groups of every match of the pattern in the message, one array per match.
     */
    public static List<String[]> parseAll(byte[] message, Pattern pattern) {
        List<String[]> matches = new ArrayList<>();
        // Unlike parseDetails, a null message is not accepted; the String constructor throws
        // NullPointerException.
        Matcher matcher = pattern.matcher(new String(message, StandardCharsets.UTF_8));
        while (matcher.find()) {
            // There is one entry per group in the pattern, so PRESENTATION_PATTERN gives three. A
            // group that did not take part in the match is null.
            String[] groups = new String[matcher.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i + 1);
            }
            matches.add(groups);
        }
        return matches;
    }
}
