package com.telteno.fsa.ad.ldap;

import java.io.Serializable;
import java.util.Locale;

/**
 * Active Directory objectGUID in its string form, e.g. "3f2504e0-4f89-11d3-9a0c-0305e82c3301".
 * The value is kept lower case and without braces, so GUIDs read from AD, from hosts and from the
 * database compare equal.
 */
public final class ObjectGuid implements Serializable {

    private static final long serialVersionUID = -1290847405735934717L;

    /**
     * Position in the string form of each byte of the binary (little endian) form.
     */
    private static final int[] BYTE_ORDER = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};

    private final String value;

    /**
     * Trims, strips one pair of braces and lower-cases; "{3F2504E0-4F89-11D3-9A0C-0305E82C3301}"
     * equals the example above. The form is not checked here.
     */
    public ObjectGuid(String value) {
        String guid = value.trim();
        if (guid.startsWith("{") && guid.endsWith("}")) {
            guid = guid.substring(1, guid.length() - 1);
        }
        this.value = guid.toLowerCase(Locale.ROOT);
    }

    public static ObjectGuid objectGuid(String value) {
        return new ObjectGuid(value);
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the binary form as escaped bytes, e.g. "\e0\04\25\3f...", the form an objectGUID
     * equality filter expects.
     */
    public String getValueWithBackslashes() {
        String hex = value.replace("-", "");
        // This is the only check of the form: exactly 32 hex digits once dashes are removed,
        // otherwise IllegalArgumentException.
        if (hex.length() != 32 || !hex.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            throw new IllegalArgumentException("Invalid object GUID: " + value);
        }
        StringBuilder result = new StringBuilder(48);
        for (int position : BYTE_ORDER) {
            // Output byte i is the hex pair at position BYTE_ORDER[i] of the string, giving 16
            // escaped pairs and 48 characters.
            result.append('\\').append(hex, position * 2, position * 2 + 2);
        }
        return result.toString();
    }

    /**
     * Converts the 16 bytes of a binary objectGUID attribute to the string form.
     */
    static String toString(byte[] bytes) {
        // Any length other than 16 throws IllegalArgumentException.
        if (bytes.length != BYTE_ORDER.length) {
            throw new IllegalArgumentException("Object GUID must have 16 bytes: " + bytes.length);
        }
        StringBuilder result = new StringBuilder(36);
        for (int i = 0; i < BYTE_ORDER.length; i++) {
            // Dashes go before bytes 4, 6, 8 and 10, giving the 8-4-4-4-12 layout of 36
            // characters.
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                result.append('-');
            }
            result.append(String.format("%02x", bytes[BYTE_ORDER[i]] & 0xff));
        }
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ObjectGuid && value.equals(((ObjectGuid) o).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
