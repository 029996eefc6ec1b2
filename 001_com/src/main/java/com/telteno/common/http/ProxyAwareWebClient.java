package com.telteno.common.http;

import org.springframework.http.HttpMethod;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * A web client together with the HTTP proxy it connects through (null for direct connections).
 */
public final class ProxyAwareWebClient implements WebClient {

    private final WebClient client;
    private final ProxySetting proxy;

    public ProxyAwareWebClient(final WebClient client, final ProxySetting proxy) {
        this.client = client;
        this.proxy = proxy;
    }

    public ProxySetting getProxy() {
        return proxy;
    }

    @Override
    public RequestHeadersUriSpec<?> get() {
        return client.get();
    }

    @Override
    public RequestHeadersUriSpec<?> head() {
        return client.head();
    }

    @Override
    public RequestBodyUriSpec post() {
        return client.post();
    }

    @Override
    public RequestBodyUriSpec put() {
        return client.put();
    }

    @Override
    public RequestBodyUriSpec patch() {
        return client.patch();
    }

    @Override
    public RequestHeadersUriSpec<?> delete() {
        return client.delete();
    }

    @Override
    public RequestHeadersUriSpec<?> options() {
        return client.options();
    }

    @Override
    public RequestBodyUriSpec method(final HttpMethod method) {
        return client.method(method);
    }

    @Override
    public Builder mutate() {
        return client.mutate();
    }
}
