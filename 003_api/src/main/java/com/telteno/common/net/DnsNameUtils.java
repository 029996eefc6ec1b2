package com.telteno.common.net;

import java.util.regex.Pattern;

public final class DnsNameUtils {

    /**
     * One label: 1 to 63 characters, starting and ending with a letter or digit; labels of digits
     * only also match.
     */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private DnsNameUtils() {
    }

    /**
     * Host name syntax of RFC 1123: dot-separated labels of letters, digits and inner hyphens, at
     * most 63 characters each and 253 in total; one trailing dot is allowed.
     */
    public static boolean isValidDnsName(final String name) {
        if (name == null) {
            return false;
        }
        // Only one trailing dot is removed, so "example.com.." keeps an empty last label and
        // fails.
        final String fqdn = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (fqdn.isEmpty() || fqdn.length() > 253) {
            return false;
        }
        // Limit -1 keeps empty strings, so "a..b" or a leading dot gives an empty label that fails
        // LABEL.
        for (final String label : fqdn.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
