package com.telteno.common.net;

import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public final class EmailAddressUtils {

    private EmailAddressUtils() {
    }

    /**
     * A bare RFC 822 address such as "user@example.com"; a display name or a missing domain part
     * makes it invalid.
     */
    public static boolean isValidEmailAddress(final String address) {
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        final String trimmed = address.trim();
        try {
            // Strict parsing, plus validate() for the full syntax check; both report errors as
            // AddressException.
            final InternetAddress internetAddress = new InternetAddress(trimmed, true);
            internetAddress.validate();
            return trimmed.equals(internetAddress.getAddress()) && trimmed.indexOf('@') > 0;
        } catch (AddressException e) {
            return false;
        }
    }

    /**
     * Every address in the delimiter-separated list must be valid; empty items are skipped, but at
     * least one address is required.
     */
    public static boolean isValidEmailAddressList(final String addresses, final String delimiter) {
        if (addresses == null) {
            return false;
        }
        int count = 0;
        for (final String address : addresses.split(Pattern.quote(delimiter))) {
            if (!address.trim().isEmpty()) {
                if (!isValidEmailAddress(address)) {
                    return false;
                }
                count++;
            }
        }
        return count > 0;
    }
}
