/*
 * Parses and checks IP literals and patterns without DNS, using Guava's InetAddresses.
 * isValidIpAddress either parses one trimmed literal or checks every list item with
 * isValidPatternItem. ipAddressMatches parses each candidate address and tests it against every
 * pattern item with itemMatches, which checks the item again first so that its later parses cannot
 * yield null. Range and subnet logic compares addresses as unsigned BigIntegers built from their
 * network-order bytes.
 */
package com.telteno.common.net;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * IP address literals and IP patterns. A pattern is a list (separated by ",", ";" or white space)
 * of items, each being an address, an IPv4 wildcard ("192.168.*.*", or "10.*" for all remaining
 * octets), a range ("10.0.0.1-10.0.0.99") or a subnet ("10.1.0.0/16"). Nothing is resolved by DNS.
 */
public final class IpAddressUtils {

    private static final Pattern LIST_SEPARATOR = Pattern.compile("[,;\\s]+");
    /**
     * Checks only the shape: one to four dot-separated parts, each being 1 to 3 digits or "*". The
     * 0 to 255 limit is checked separately.
     */
    private static final Pattern WILDCARD = Pattern.compile("(?:(?:\\d{1,3}|\\*)\\.){0,3}(?:\\d{1,3}|\\*)");

    private IpAddressUtils() {
    }

    public static boolean isValidIpAddress(final String address, final boolean allowIpv4, final boolean allowIpv6) {
        return isValidIpAddress(address, allowIpv4, allowIpv6, false);
    }

    /**
     * @param allowPatterns also accept wildcards, ranges, subnets and lists of them
     */
    public static boolean isValidIpAddress(final String address, final boolean allowIpv4, final boolean allowIpv6,
                                           final boolean allowPatterns) {
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        if (!allowPatterns) {
            // Without patterns the input must be exactly one literal, with IPv6 brackets allowed
            // by parse.
            final InetAddress literal = parse(address.trim());
            return literal != null && isAllowed(literal, allowIpv4, allowIpv6);
        }
        // Empty items are dropped. Input made only of separators yields no items, for which
        // allMatch returns true.
        return splitList(address).allMatch(item -> isValidPatternItem(item, allowIpv4, allowIpv6));
    }

    /**
     * Whether any of the addresses in {@code addresses} (separated like pattern lists) matches any
     * item of {@code pattern}.
     */
    public static boolean ipAddressMatches(final String addresses, final String pattern) {
        if (addresses == null || pattern == null) {
            return false;
        }
        return splitList(addresses)
                .map(IpAddressUtils::parse)
                .filter(Objects::nonNull)
                .anyMatch(a -> splitList(pattern).anyMatch(item -> itemMatches(a, item)));
    }

    private static Stream<String> splitList(final String list) {
        return Arrays.stream(LIST_SEPARATOR.split(list.trim())).filter(s -> !s.isEmpty());
    }

    private static InetAddress parse(final String literal) {
        // Brackets are removed so that "[::1]" parses, and only literals are accepted, so no
        // lookup takes place.
        final String bare = literal.startsWith("[") && literal.endsWith("]") ? literal.substring(1, literal.length() - 1) : literal;
        return InetAddresses.isInetAddress(bare) ? InetAddresses.forString(bare) : null;
    }

    private static boolean isAllowed(final InetAddress address, final boolean allowIpv4, final boolean allowIpv6) {
        return address instanceof Inet4Address ? allowIpv4 : allowIpv6;
    }

    private static boolean isValidPatternItem(final String item, final boolean allowIpv4, final boolean allowIpv6) {
        // The slash and dash checks require a position above 0, so an item that starts with "/" or
        // "-" is not read as a subnet or range.
        final int slash = item.indexOf('/');
        if (slash > 0) {
            final InetAddress network = parse(item.substring(0, slash));
            final Integer prefix = parsePrefix(item.substring(slash + 1));
            return network != null && prefix != null && prefix <= network.getAddress().length * 8
                    && isAllowed(network, allowIpv4, allowIpv6);
        }
        final int dash = item.indexOf('-');
        if (dash > 0) {
            final InetAddress from = parse(item.substring(0, dash));
            final InetAddress to = parse(item.substring(dash + 1));
            return from != null && to != null && from.getClass() == to.getClass()
                    && toNumber(from).compareTo(toNumber(to)) <= 0 && isAllowed(from, allowIpv4, allowIpv6);
        }
        if (item.contains("*")) {
            // Wildcards are IPv4 only, and a short form must end with "*": "10.*" passes while
            // "10.*.1" does not. parseInt cannot fail here because WILDCARD allows at most three
            // digits.
            return allowIpv4 && WILDCARD.matcher(item).matches()
                    && (item.split("\\.").length == 4 || item.endsWith("*"))
                    && Arrays.stream(item.split("\\.")).allMatch(o -> o.equals("*") || Integer.parseInt(o) <= 255);
        }
        final InetAddress literal = parse(item);
        return literal != null && isAllowed(literal, allowIpv4, allowIpv6);
    }

    private static boolean itemMatches(final InetAddress address, final String item) {
        // Checking with both families allowed guarantees non-null parses and prefix below, which
        // is why they are used without null checks.
        if (!isValidPatternItem(item, true, true)) {
            return false;
        }
        final int slash = item.indexOf('/');
        if (slash > 0) {
            final InetAddress network = parse(item.substring(0, slash));
            final int prefix = parsePrefix(item.substring(slash + 1));
            final int bits = network.getAddress().length * 8;
            return network.getClass() == address.getClass()
                    && toNumber(network).shiftRight(bits - prefix).equals(toNumber(address).shiftRight(bits - prefix));
        }
        final int dash = item.indexOf('-');
        if (dash > 0) {
            final InetAddress from = parse(item.substring(0, dash));
            final InetAddress to = parse(item.substring(dash + 1));
            final BigInteger value = toNumber(address);
            // Both ends of the range are included.
            return from.getClass() == address.getClass()
                    && toNumber(from).compareTo(value) <= 0 && value.compareTo(toNumber(to)) <= 0;
        }
        if (item.contains("*")) {
            if (!(address instanceof Inet4Address)) {
                return false;
            }
            final String[] octets = item.split("\\.");
            final byte[] bytes = address.getAddress();
            for (int i = 0; i < bytes.length; i++) {
                final String octet = i < octets.length ? octets[i] : "*";
                // Masking with 0xff turns the signed byte into 0 to 255 before comparing.
                if (!octet.equals("*") && Integer.parseInt(octet) != (bytes[i] & 0xff)) {
                    return false;
                }
            }
            return true;
        }
        return address.equals(parse(item));
    }

    private static Integer parsePrefix(final String prefix) {
        // Only 1 to 3 digits are accepted, so signs and blanks are rejected. The upper bound is
        // checked by the caller.
        return prefix.matches("\\d{1,3}") ? Integer.valueOf(prefix) : null;
    }

    private static BigInteger toNumber(final InetAddress address) {
        return new BigInteger(1, address.getAddress());
    }
}
