package com.telteno.common.http;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The port, or -1 when it is the default port of the scheme (80 for http, 443 for https).
     */
    public static int normalizePort(final String scheme, final int port) {
        if (("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443)) {
            return -1;
        }
        return port;
    }

    /**
     * The URL without its scheme, e.g. "updates.example/path" for "https://updates.example/path".
     */
    public static String getUrlWithoutSchema(final String url) {
        return url.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
    }
}
