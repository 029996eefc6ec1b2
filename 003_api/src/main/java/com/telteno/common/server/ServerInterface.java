package com.telteno.common.server;

/**
 * The interfaces a Policy Manager Server listens on, with their default HTTP ports.
 */
public enum ServerInterface {
    /**
     * Port used by extractHostAndPort when an address has none.
     */
    HOST_INTERFACE(80);

    private final int defaultPort;

    ServerInterface(final int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return defaultPort;
    }
}
