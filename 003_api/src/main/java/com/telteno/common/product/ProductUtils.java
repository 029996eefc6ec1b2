package com.telteno.common.product;

import java.util.regex.Pattern;

public final class ProductUtils {

    private ProductUtils() {
    }

    /**
     * Checks the keycode format: {@code groupCount} groups of {@code groupLength} letters or
     * digits joined by "-", e.g. "ABCD-EFGH-IJKL-MNOP-QRST" for 5 and 4; surrounding whitespace is
     * ignored.
     */
    public static boolean isCorrectKeycode(final String keycode, final int groupCount, final int groupLength) {
        if (keycode == null || groupCount < 1 || groupLength < 1) {
            return false;
        }
        final String group = "[A-Za-z0-9]{" + groupLength + "}";
        // For 5 and 4 this is "[A-Za-z0-9]{4}(?:-[A-Za-z0-9]{4}){4}"; for groupCount 1 the repeat
        // is {0}, so no dash appears. Letter case is not checked.
        return Pattern.matches(group + "(?:-" + group + "){" + (groupCount - 1) + "}", keycode.trim());
    }
}
