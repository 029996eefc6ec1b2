package com.telteno.common.util;

/**
 * Quoted strings as written in shell-like files.
 */
public final class QuotedStringUtils {

    private QuotedStringUtils() {
    }

    /**
     * Removes one pair of enclosing double or single quotes. Inside double quotes a backslash
     * escapes the next char. Strings that are not enclosed in quotes, and null, are returned as
     * they are.
     */
    public static String unquote(String string) {
        // A single quote character alone has length 1 and is returned unchanged, since it cannot
        // both open and close.
        if (string == null || string.length() < 2) {
            return string;
        }
        char quote = string.charAt(0);
        if ((quote != '"' && quote != '\'') || string.charAt(string.length() - 1) != quote) {
            return string;
        }
        String content = string.substring(1, string.length() - 1);
        // Single-quoted content is taken literally, without escapes.
        if (quote == '\'') {
            return content;
        }
        StringBuilder builder = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Content a\"b gives a"b. A trailing backslash with nothing after it is kept as
            // written.
            if (c == '\\' && i + 1 < content.length()) {
                c = content.charAt(++i);
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
