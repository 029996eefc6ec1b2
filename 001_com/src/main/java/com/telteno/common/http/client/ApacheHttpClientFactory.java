package com.telteno.common.http.client;

import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.TlsSettings;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;

/**
 * Apache HTTP client builders with the common timeouts, pool sizes and TLS settings. The helpers
 * that change TLS or DNS settings work on builders from this factory, also when they were given a
 * connection manager of {@link #createInstrumentedConnectionManager()}.
 */
public final class ApacheHttpClientFactory {

    private static final int MAX_CONNECTIONS = 200;
    private static final int MAX_CONNECTIONS_PER_ROUTE = 50;
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int SOCKET_TIMEOUT = 5 * 60_000;

    /**
     * Default request configuration and connection manager of the builders made here.
     */
    private static final Map<HttpClientBuilder, BuilderState> BUILDERS = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class BuilderState {
        private RequestConfig requestConfig;
        private InstrumentedPoolingHttpClientConnectionManager connectionManager;
    }

    private ApacheHttpClientFactory() {
    }

    public static CredentialsProvider credentialsProvider() {
        return new BasicCredentialsProvider();
    }

    public static HttpClientBuilder createPoolingHttpClient() {
        final HttpClientBuilder builder = HttpClientBuilder.create()
                .setMaxConnTotal(MAX_CONNECTIONS)
                .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
                .setSSLSocketFactory(sslSocketFactory(SSLContexts.createSystemDefault(), SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
        setRequestConfig(builder, defaultRequestConfig());
        return builder;
    }

    /**
     * A pooling client that accepts any server certificate and host name.
     */
    public static HttpClientBuilder createTrustAllHttpClient() {
        return createPoolingHttpClient().setSSLSocketFactory(trustAllSocketFactory());
    }

    public static InstrumentedPoolingHttpClientConnectionManager createInstrumentedConnectionManager() {
        final InstrumentedPoolingHttpClientConnectionManager manager = new InstrumentedPoolingHttpClientConnectionManager(
                sslSocketFactory(SSLContexts.createSystemDefault(), SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        return manager;
    }

    public static HttpClientBuilder createHttpClient(final HttpClientConnectionManager connectionManager) {
        final HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(connectionManager);
        setRequestConfig(builder, defaultRequestConfig());
        if (connectionManager instanceof InstrumentedPoolingHttpClientConnectionManager) {
            state(builder).connectionManager = (InstrumentedPoolingHttpClientConnectionManager) connectionManager;
        }
        return builder;
    }

    /**
     * With {@code trustAll}, server certificates and host names are not checked.
     */
    public static void setTrustAll(final HttpClientBuilder builder, final boolean trustAll) {
        if (trustAll) {
            setSslSocketFactory(builder, trustAllSocketFactory());
        }
    }

    public static void setCustomTrustStrategyAndHostnameVerifier(final HttpClientBuilder builder, final TrustStrategy trustStrategy,
                                                                 final HostnameVerifier hostnameVerifier) {
        try {
            setSslSocketFactory(builder, sslSocketFactory(SSLContexts.custom().loadTrustMaterial(trustStrategy).build(), hostnameVerifier));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize TLS", e);
        }
    }

    /**
     * Logs each host name resolution of the client's connections to the logger.
     */
    public static void setDnsResolutionLogger(final HttpClientBuilder builder, final Logger logger) {
        final InstrumentedPoolingHttpClientConnectionManager manager = state(builder).connectionManager;
        if (manager != null) {
            manager.setDnsResolutionLogger(logger);
        } else {
            builder.setDnsResolver(host -> {
                try {
                    final InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
                    logger.info("Resolved {} to {}", host, Arrays.toString(addresses));
                    return addresses;
                } catch (UnknownHostException e) {
                    logger.warn("Cannot resolve {}: {}", host, e.getMessage());
                    throw e;
                }
            });
        }
    }

    /**
     * Registers the credentials for the host and port of the URI.
     */
    public static void setCredentials(final CredentialsProvider credentialsProvider, final String uri, final String username,
                                      final String password) {
        final URI parsed = URI.create(uri);
        credentialsProvider.setCredentials(new AuthScope(parsed.getHost(), parsed.getPort()),
                new UsernamePasswordCredentials(username, password));
    }

    public static RequestConfig.Builder setProxy(final RequestConfig.Builder builder, final ProxySetting proxySetting) {
        final URI uri = URI.create(proxySetting.getUri());
        return builder.setProxy(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
    }

    static RequestConfig getRequestConfig(final HttpClientBuilder builder) {
        final RequestConfig requestConfig = state(builder).requestConfig;
        return requestConfig != null ? requestConfig : defaultRequestConfig();
    }

    static void setRequestConfig(final HttpClientBuilder builder, final RequestConfig requestConfig) {
        state(builder).requestConfig = requestConfig;
        builder.setDefaultRequestConfig(requestConfig);
    }

    private static BuilderState state(final HttpClientBuilder builder) {
        return BUILDERS.computeIfAbsent(builder, b -> new BuilderState());
    }

    private static RequestConfig defaultRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
    }

    private static void setSslSocketFactory(final HttpClientBuilder builder, final LayeredConnectionSocketFactory factory) {
        final InstrumentedPoolingHttpClientConnectionManager manager = state(builder).connectionManager;
        if (manager != null) {
            manager.setSslSocketFactory(factory);
        } else {
            builder.setSSLSocketFactory(factory);
        }
    }

    private static LayeredConnectionSocketFactory trustAllSocketFactory() {
        try {
            return sslSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot initialize TLS", e);
        }
    }

    private static LayeredConnectionSocketFactory sslSocketFactory(final SSLContext sslContext, final HostnameVerifier hostnameVerifier) {
        return new SSLConnectionSocketFactory(sslContext, TlsSettings.enabledProtocols(), TlsSettings.jsseEnabledCipherSuites(),
                hostnameVerifier);
    }
}
