package com.telteno.common.util.xml;

/**
 * XML text helpers.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Removes the chars that XML 1.0 does not allow (most control chars, unpaired surrogates,
     * U+FFFE and U+FFFF). Null stays null.
     */
    public static String removeInvalidXmlCharacters(String text) {
        if (text == null) {
            return null;
        }
        // The output is never longer than the input.
        StringBuilder builder = new StringBuilder(text.length());
        // Steps by code point. An unpaired surrogate is read as one char in D800-DFFF, fails the
        // check and is dropped.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (isValidXmlChar(codePoint)) {
                builder.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    private static boolean isValidXmlChar(int c) {
        return c == 0x9 || c == 0xA || c == 0xD
                || c >= 0x20 && c <= 0xD7FF
                || c >= 0xE000 && c <= 0xFFFD
                || c >= 0x10000 && c <= 0x10FFFF;
    }
}
