package com.telteno.common.http.client;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

public final class BasicHttpClientFactory {

    private BasicHttpClientFactory() {
    }

    /**
     * Sets the longest wait for data, in milliseconds, keeping the other request settings.
     */
    public static void setSocketTimeout(final HttpClientBuilder builder, final int socketTimeout) {
        // Copying the builder's current config changes only the socket timeout; a fresh
        // RequestConfig would drop the other settings.
        ApacheHttpClientFactory.setRequestConfig(builder,
                RequestConfig.copy(ApacheHttpClientFactory.getRequestConfig(builder)).setSocketTimeout(socketTimeout).build());
    }
}
