package NortaZo.TelteNo.policy.impl;

import java.util.regex.Pattern;

/**
 * SNMP value type codes used by MIB leaves, and the syntax check of values of each type.
 */
public final class SnmpVarTypes {
    public static final int INTEGER = 0;
    public static final int STRING = 1;
    public static final int IP_ADDRESS = 2;
    public static final int COUNTER = 3;
    public static final int GAUGE = 4;
    public static final int TIME_TICKS = 5;
    public static final int OPAQUE = 6;
    public static final int NULL = 7;

    /**
     * 2^32 - 1 = 4294967295, the upper bound for COUNTER, GAUGE and TIME_TICKS values.
     */
    private static final long MAX_UNSIGNED = 0xFFFFFFFFL;
    // Addresses, address ranges ("a-b"), masks ("a/n") and lists of them, IPv4 or IPv6
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile("[0-9A-Fa-f.:/\\-, *]*");

    private SnmpVarTypes() {
    }

    /**
     * These are the types whose values must parse as whole numbers. STRING, IP_ADDRESS, OPAQUE and
     * NULL are not among them.
     */
    public static boolean isIntegerType(int type) {
        return type == INTEGER || type == COUNTER || type == GAUGE || type == TIME_TICKS;
    }

    /**
     * Signed types take any long, the unsigned 32-bit types 0..4294967295; a null value is valid
     * only for the NULL type.
     */
    public static boolean isValidValue(int type, String value) {
        // NULL is checked before the null test, so a null value passes for this type.
        if (type == NULL) {
            return true;
        }
        if (value == null) {
            return false;
        }
        // STRING, OPAQUE and any unknown type code fall to the default and accept any non-null
        // text.
        switch (type) {
            case INTEGER:
                return parseLong(value) != null;
            case COUNTER:
            case GAUGE:
            case TIME_TICKS:
                Long number = parseLong(value);
                return number != null && number >= 0 && number <= MAX_UNSIGNED;
            case IP_ADDRESS:
                return IP_ADDRESS_PATTERN.matcher(value).matches();
            default:
                return true;
        }
    }

    /**
     * Surrounding whitespace is ignored, so " 42 " gives 42. Text that is not a decimal long gives
     * null instead of throwing.
     */
    static Long parseLong(String value) {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
