package com.telteno.common.text;

import java.text.MessageFormat;

public final class MessageFormatUtils {

    private MessageFormatUtils() {
    }

    /**
     * Formats like {@link MessageFormat#format(String, Object...)}, but single quotes in the
     * pattern are literal characters instead of quoting.
     */
    public static String formatPreservingQuotes(String pattern, Object... args) {
        // Doubling each quote makes it literal. For example, "Can't open {0}" keeps its apostrophe
        // and still fills in {0}.
        return MessageFormat.format(pattern.replace("'", "''"), args);
    }
}
