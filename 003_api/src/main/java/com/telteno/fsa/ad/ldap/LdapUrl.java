package com.telteno.fsa.ad.ldap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * An LDAP URL split into prefix ("ldap://" or "ldaps://"), server address ("host" or
 * "host:port") and an optional DN. A plain server name is read as an "ldap://" URL, so
 * "dc.example.com" gives "ldap://dc.example.com". The DN is held decoded and percent-encoded only
 * in {@link #getUrl()}.
 */
public class LdapUrl {

    private static final String LDAP_PREFIX = "ldap://";
    private static final String LDAPS_PREFIX = "ldaps://";

    private final String prefix;
    private final String address;
    private String dn;

    private LdapUrl(String prefix, String address, String dn) {
        this.prefix = prefix;
        this.address = address;
        this.dn = dn;
    }

    public static LdapUrl createLdapUrl(String url) {
        String rest = url.trim();
        // Locale.ROOT keeps the case-insensitive prefix match independent of the default locale.
        String lowerCase = rest.toLowerCase(Locale.ROOT);
        String prefix = LDAP_PREFIX;
        if (lowerCase.startsWith(LDAPS_PREFIX)) {
            prefix = LDAPS_PREFIX;
            rest = rest.substring(LDAPS_PREFIX.length());
        } else if (lowerCase.startsWith(LDAP_PREFIX)) {
            rest = rest.substring(LDAP_PREFIX.length());
        }
        // Attributes, scope and filter after '?' are not used.
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }
        // The first '/' after the address starts the DN, so any later '/' belongs to the DN.
        // Without one the DN is "" and getUrl adds no slash.
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return new LdapUrl(prefix, rest, "");
        }
        return new LdapUrl(prefix, rest.substring(0, slash), decode(rest.substring(slash + 1)));
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSSL() {
        return LDAPS_PREFIX.equals(prefix);
    }

    /**
     * Returns the DN, or "" when the URL names only the server.
     */
    public String getDn() {
        return dn;
    }

    /**
     * Null is stored as "" so getUrl and getDn never see null.
     */
    public void setDn(String dn) {
        this.dn = dn == null ? "" : dn;
    }

    public String getUrl() {
        // A DN decoded by createLdapUrl is encoded again here, so "OU=A B" comes out as
        // "OU=A%20B".
        return dn.isEmpty() ? prefix + address : prefix + address + '/' + encode(dn);
    }

    @Override
    public String toString() {
        return getUrl();
    }

    /**
     * Keeps letters, digits, '=' and ',' and a few other safe characters; everything else is
     * written as UTF-8 "%XX", so spaces, '\' escapes, '/', '?' and '#' survive in the URL.
     */
    private static String encode(String dn) {
        StringBuilder result = new StringBuilder(dn.length() + 16);
        // Encoding works byte by byte, so a non-ASCII character becomes several groups, e.g. "ü"
        // gives "%C3%BC".
        for (byte b : dn.getBytes(StandardCharsets.UTF_8)) {
            // The mask stops sign extension; without it bytes above 0x7F would become chars near
            // 0xFFxx.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "=,-._~".indexOf(c) >= 0) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    private static String decode(String encoded) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            // A '%' is read as an escape only when two hex digits follow it; otherwise it is kept
            // as is.
            if (c == '%' && i + 2 < encoded.length() && Character.digit(encoded.charAt(i + 1), 16) >= 0
                    && Character.digit(encoded.charAt(i + 2), 16) >= 0) {
                // Escaped bytes are collected raw and decoded together at the end, so "%C3%BC"
                // joins back into one character.
                bytes.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Plain characters are turned into UTF-8 bytes so they mix with escaped bytes; a
                // surrogate pair counts as one code point.
                int codePoint = encoded.codePointAt(i);
                byte[] chars = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8);
                bytes.write(chars, 0, chars.length);
                i += Character.charCount(codePoint) - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
