package com.telteno.common.net;

public final class WinsNameUtils {

    /**
     * NetBIOS names have 16 bytes, the last one reserved, which leaves 15 characters.
     */
    private static final int MAX_LENGTH = 15;
    private static final String FORBIDDEN = "\\/:*?\"<>|";

    private WinsNameUtils() {
    }

    /**
     * NetBIOS (WINS) computer names have 1 to 15 characters, do not start with a dot and contain
     * no white space, control characters or any of \ / : * ? " &lt; &gt; |.
     */
    public static boolean isValidWinsName(final String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_LENGTH || name.startsWith(".")) {
            return false;
        }
        // c <= ' ' rejects space and every control character below it; 0x7f is DEL. E.g. "PC-01"
        // passes, "PC 01" fails.
        return name.chars().noneMatch(c -> c <= ' ' || c == 0x7f || FORBIDDEN.indexOf(c) >= 0);
    }
}
