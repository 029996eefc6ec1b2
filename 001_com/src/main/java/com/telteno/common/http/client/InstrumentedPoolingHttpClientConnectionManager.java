/*
 * Pools HTTP connections for the plain "http" and TLS "https" schemes, and adds each connection's
 * request and received-byte counts to shared totals whenever the connection is handed back to the
 * pool. The "https" entry of the socket registry is a forwarding wrapper whose target can be
 * swapped later. Host lookups go through a resolver that logs its results once a logger is set.
 * Both wrappers are fixed into the pool at construction, so only their volatile inner fields
 * change afterwards. Callers read the totals through getHttpClientMetrics.
 */
package com.telteno.common.http.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpConnectionMetrics;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

/**
 * Pooling connection manager that counts the requests and received bytes of all its connections.
 * The TLS socket factory and a DNS resolution logger can be changed until the first connection is
 * opened.
 */
public class InstrumentedPoolingHttpClientConnectionManager extends PoolingHttpClientConnectionManager {

    private final HttpClientMetrics httpClientMetrics = new HttpClientMetrics();
    private final SwitchableSslSocketFactory sslSocketFactory;
    private final LoggingDnsResolver dnsResolver;

    /**
     * Package-private. Wraps the given TLS factory so it can be replaced later, and starts with no
     * DNS logger, so lookups stay silent until setDnsResolutionLogger is called.
     */
    InstrumentedPoolingHttpClientConnectionManager(final LayeredConnectionSocketFactory sslSocketFactory) {
        this(new SwitchableSslSocketFactory(sslSocketFactory), new LoggingDnsResolver());
    }

    private InstrumentedPoolingHttpClientConnectionManager(final SwitchableSslSocketFactory sslSocketFactory,
                                                           final LoggingDnsResolver dnsResolver) {
        // The registry and resolver have to go to super, so the wrappers are built first and also
        // kept in fields; the pool itself never sees a new factory, only the wrapper's changed
        // target.
        super(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslSocketFactory)
                .build(), dnsResolver);
        this.sslSocketFactory = sslSocketFactory;
        this.dnsResolver = dnsResolver;
    }

    public HttpClientMetrics getHttpClientMetrics() {
        return httpClientMetrics;
    }

    /**
     * Swaps the target of the registered "https" wrapper. The volatile field makes the change
     * visible to threads opening connections, and sockets that were already created keep their old
     * layer.
     */
    void setSslSocketFactory(final LayeredConnectionSocketFactory factory) {
        sslSocketFactory.delegate = factory;
    }

    /**
     * Passing null turns logging off again, because resolve checks for null before each log call.
     */
    void setDnsResolutionLogger(final Logger logger) {
        dnsResolver.logger = logger;
    }

    @Override
    public void releaseConnection(final HttpClientConnection managedConn, final Object state, final long keepalive,
                                  final TimeUnit timeUnit) {
        try {
            // The counts are added and then reset, so a pooled connection that is reused adds only
            // what happened since its last release. Without the reset, 3 requests followed by 2
            // more would count 3 + 5 = 8 instead of 5.
            final HttpConnectionMetrics metrics = managedConn.getMetrics();
            httpClientMetrics.add(metrics);
            metrics.reset();
        } catch (RuntimeException ignored) {
            // the connection is already shut down and has no metrics
        }
        // Runs after the counting and outside the try, so the pool gets the connection back even
        // when reading its metrics failed.
        super.releaseConnection(managedConn, state, keepalive, timeUnit);
    }

    /**
     * Totals over all connections released to the pool.
     */
    public static final class HttpClientMetrics {

        /**
         * AtomicLong, because connections are released from many threads at once.
         */
        private final AtomicLong requestCount = new AtomicLong();
        private final AtomicLong receivedBytes = new AtomicLong();

        private void add(final HttpConnectionMetrics metrics) {
            requestCount.addAndGet(metrics.getRequestCount());
            receivedBytes.addAndGet(metrics.getReceivedBytesCount());
        }

        public long getRequestCount() {
            return requestCount.get();
        }

        public long getReceivedBytes() {
            return receivedBytes.get();
        }
    }

    private static final class SwitchableSslSocketFactory implements LayeredConnectionSocketFactory {

        private volatile LayeredConnectionSocketFactory delegate;

        SwitchableSslSocketFactory(final LayeredConnectionSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public Socket createSocket(final HttpContext context) throws IOException {
            return delegate.createSocket(context);
        }

        @Override
        public Socket connectSocket(final int connectTimeout, final Socket sock, final HttpHost host,
                                    final InetSocketAddress remoteAddress, final InetSocketAddress localAddress,
                                    final HttpContext context) throws IOException {
            return delegate.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context);
        }

        @Override
        public Socket createLayeredSocket(final Socket socket, final String target, final int port,
                                          final HttpContext context) throws IOException {
            return delegate.createLayeredSocket(socket, target, port, context);
        }
    }

    private static final class LoggingDnsResolver implements DnsResolver {

        private volatile Logger logger;

        @Override
        public InetAddress[] resolve(final String host) throws UnknownHostException {
            // The logger is read once into a local, so the success branch and the failure branch
            // use the same logger even if it is changed during a lookup.
            final Logger log = logger;
            try {
                final InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
                if (log != null) {
                    log.info("Resolved {} to {}", host, Arrays.toString(addresses));
                }
                return addresses;
            } catch (UnknownHostException e) {
                if (log != null) {
                    log.warn("Cannot resolve {}: {}", host, e.getMessage());
                }
                // Rethrown unchanged so the pool sees the original failure; the resolver only adds
                // a log message.
                throw e;
            }
        }
    }
}
