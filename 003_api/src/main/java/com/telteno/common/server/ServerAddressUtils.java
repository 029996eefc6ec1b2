package com.telteno.common.server;

import com.telteno.common.net.DnsNameUtils;
import com.telteno.common.net.IpAddressUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Server addresses as entered in policies: "host", "host:port", an IPv6 address, or
 * "[ipv6]:port".
 */
public final class ServerAddressUtils {

    private ServerAddressUtils() {
    }

    /**
     * Host (IPv6 without brackets) and port text; the port is the host interface default when the
     * address has none.
     */
    public static Pair<String, String> extractHostAndPort(final String address) {
        final Pair<String, String> hostAndPort = split(address);
        // Examples: "host" gives ("host", "80"), and "[::1]:8080" gives ("::1", "8080"). "host:"
        // gives an empty port, not null, so no default is substituted.
        return hostAndPort.getRight() != null ? hostAndPort
                : Pair.of(hostAndPort.getLeft(), String.valueOf(ServerInterface.HOST_INTERFACE.getDefaultPort()));
    }

    /**
     * Whether the address names a valid host (DNS name or IP address) and, when it has a port and
     * ports are allowed, a port from 1 to 65535. Without a port the default port of the
     * server interface is used by clients.
     */
    public static boolean isPmsAddressValid(final String address, final ServerInterface serverInterface, final boolean allowPort) {
        if (StringUtils.isBlank(address)) {
            return false;
        }
        final Pair<String, String> hostAndPort = split(address);
        final String host = hostAndPort.getLeft();
        if (!DnsNameUtils.isValidDnsName(host) && !IpAddressUtils.isValidIpAddress(host, true, true)) {
            return false;
        }
        final String port = hostAndPort.getRight();
        if (port == null) {
            return true;
        }
        // The digit pattern bounds the length before parseInt, so long text cannot overflow an
        // int. "0" and "65536" fail. Any port fails when allowPort is false.
        return allowPort && port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535;
    }

    public static String wrapIfIpv6(final String ipAddress) {
        // Null and already bracketed text pass unchanged; "::1" becomes "[::1]".
        return ipAddress != null && ipAddress.indexOf(':') >= 0 && !ipAddress.startsWith("[") ? "[" + ipAddress + "]" : ipAddress;
    }

    /** Host and port text, the port null when absent. */
    private static Pair<String, String> split(final String address) {
        final String value = StringUtils.trimToEmpty(address);
        if (value.startsWith("[")) {
            final int end = value.indexOf(']');
            // Without a closing bracket, the whole text is the host.
            if (end > 0) {
                final String rest = value.substring(end + 1);
                return Pair.of(value.substring(1, end), rest.startsWith(":") ? rest.substring(1) : null);
            }
            return Pair.of(value, null);
        }
        final int colon = value.indexOf(':');
        // Two or more colons mean an unbracketed IPv6 address, which cannot carry a port:
        // "fe80::1" is all host.
        if (colon >= 0 && colon == value.lastIndexOf(':')) {
            return Pair.of(value.substring(0, colon), value.substring(colon + 1));
        }
        return Pair.of(value, null);
    }
}
