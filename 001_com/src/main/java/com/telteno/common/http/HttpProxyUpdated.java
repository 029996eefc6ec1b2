package com.telteno.common.http;

/**
 * Application event: the HTTP proxy for outgoing connections changed; a null setting means direct
 * connections.
 */
public final class HttpProxyUpdated {

    private final ProxySetting proxySetting;

    public HttpProxyUpdated(final ProxySetting proxySetting) {
        this.proxySetting = proxySetting;
    }

    public ProxySetting getProxySetting() {
        return proxySetting;
    }

    @Override
    public String toString() {
        return "HttpProxyUpdated{" + (proxySetting != null ? proxySetting.toSecureString() : "direct connection") + '}';
    }
}
