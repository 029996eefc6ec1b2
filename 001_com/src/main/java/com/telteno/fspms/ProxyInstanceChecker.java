package com.telteno.fspms;

public class ProxyInstanceChecker {


    /**
     * Is this PM Proxy or server
     */
    public static boolean isProxyNode(){
        // Either an upstream host property or PSB mode makes this a proxy; with neither, it is the
        // full server.
        return getUpstreamPmHost() != null || isPsbProxyMode();
    }

    /**
     * Is this PM Proxy in standalone mode
     */
    public static boolean isStandaloneProxy(){
        return getUpstreamPmHost() != null && getUpstreamPmHost().equals("0.0.0.0");
    }

    /**
     * Is this Proxy in PSB mode
     */
    public static boolean isPsbProxyMode() {
        return Boolean.getBoolean("psbProxyMode");
    }


    /**
     * Is this Proxy in reverse mode?
     */
    public static boolean isReverseProxy(){
        return isProxyNode() && Boolean.getBoolean("reverseProxy");
    }

    public static String getProxyType() {
        // Standalone takes precedence over reverse; everything else is reported as forward,
        // including non-proxy nodes.
        return isStandaloneProxy() ? "standalone" : (isReverseProxy() ? "reverse" : "forward");
    }

    private static String getUpstreamPmHost() {
        return System.getProperty("upstreamPmHost");
    }
}
