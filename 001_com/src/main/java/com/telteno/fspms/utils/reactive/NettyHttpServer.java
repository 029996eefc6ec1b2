/*
 * Builds and runs one Reactor Netty HTTP or HTTPS server, configured through the nested Builder.
 * The constructor creates an SslContext only when a KeyManagerFactory is given, which switches the
 * server to TLS, and fixes host, port and handler on the shared HttpResources event loops. bind,
 * triggered by a BindPortsEvent, applies the Netty leak-detection level, binds, reports the
 * outcome to the PortBindingHandler and logs the bound address, transport and TLS provider. doStop
 * disposes the server with STOP_TIMEOUT when a bind succeeded.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.http.TlsSettings;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.server.ServerAddressUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.PolicyManagerServerStarter;
import com.telteno.fspms.utils.PortBindingHandler;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.internal.tcnative.SSL;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ResourceLeakDetector;
import io.netty.util.internal.SystemPropertyUtil;

import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.springframework.context.event.EventListener;

import reactor.core.publisher.Mono;
import reactor.netty.ChannelBindException;
import reactor.netty.DisposableServer;
import reactor.netty.http.HttpResources;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.resources.LoopResources;

public class NettyHttpServer extends AbstractSmartLifecycle {

    /**
     * Both timeouts are also used by LocalIpcServer.
     */
    public static final Duration BIND_TIMEOUT = Duration.ofSeconds(45);
    public static final Duration STOP_TIMEOUT = Duration.ofSeconds(45);
    private static final Logger logger = Log.getLogger(ClassExtensionsKt.thisClass());

    /**
     * The global HttpResources loops, shared with other Reactor Netty HTTP servers and clients in
     * the process.
     */
    private final LoopResources loopResources = HttpResources.get();
    private final SslContext sslContext;
    private final SslProvider sslProvider;
    private final HttpServer serverBuilder;
    private final String name;

    private DisposableServer server;
    private final PortBindingHandler portBindingHandler;
    private final int port;

    private NettyHttpServer(Builder builder) {
        // The provider is required even for plain HTTP and is later switched on in
        // tlsImplementation.
        this.sslProvider = Objects.requireNonNull(builder.sslProvider);
        sslContext = createSslContext(builder);
        this.portBindingHandler = builder.portBindingHandler;
        this.port = builder.port;

        HttpServer server = HttpServer.create();
        // Without an SslContext the server speaks plain HTTP on the same host and port.
        if (sslContext != null) {
            server = server.secure(ssl -> ssl.sslContext(sslContext));
        }
        serverBuilder = server
                .host(builder.host)
                .port(builder.port)
                .handle(Objects.requireNonNull(builder.handler))
                .tcpConfiguration(tcp -> tcp.runOn(loopResources));
        name = builder.name;
    }

    private SslContext createSslContext(Builder builder) {
        // No key manager means no TLS; bind checks the null context to choose the http or https
        // log line.
        if (builder.keyManagerFactory == null) {
            return null;
        } else {
            try {
                return SslContextBuilder.forServer(builder.keyManagerFactory)
                        .sslProvider(builder.sslProvider)
                        .protocols(TlsSettings.enabledProtocols())
                        .ciphers(TlsSettings.enabledCipherSuites())
                        .sessionCacheSize(10_000)
                        .sessionTimeout(4 * 60 * 60)
                        .build();
            } catch (SSLException e) {
                // The checked SSLException is wrapped so the constructor declares no checked
                // exception.
                throw new UncheckedIOException(e);
            }
        }
    }

    @EventListener(BindPortsEvent.class)
    public void bind() {
        // Defaults to DISABLED; the value is upper-cased before valueOf, so paranoid becomes
        // PARANOID, and an unknown name throws inside the try and leaves the level unchanged.
        String leakDetectionLevel = SystemPropertyUtil.get("io.netty.leakDetection.level", ResourceLeakDetector.Level.DISABLED.name());
        if (leakDetectionLevel != null) {
            try {
                ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.valueOf(StringUtils.toUpperCase(leakDetectionLevel)));
            } catch (Throwable ignore) {
                // ignore
            }
        }

        try {
            server = serverBuilder.bindNow(BIND_TIMEOUT);
            // The handler is told the configured port; the local port below shadows the field and
            // holds the port actually bound, which differs when 0 was configured.
            portBindingHandler.onSuccessfulBinding(port);
        } catch (ChannelBindException ex) {
            logger.warn("Http server failed to bind port", ex);
            // A busy port is reported and bind returns normally, leaving server null so doStop
            // does nothing.
            portBindingHandler.onBusyPort(port);
            return;
        }

        InetSocketAddress address = server.address();
        String ipAddress = address.getAddress().getHostAddress();
        int port = address.getPort();
        String ioImplementation = loopResources.preferNative() ? "native-epoll" : "nio";
        if (sslContext == null) {
            logger.info("Started " + name + " connector at http://{}:{} ({})",
                    ServerAddressUtils.wrapIfIpv6(ipAddress),
                    port,
                    ioImplementation);
        } else {
            logger.info("Started " + name + " connector at https://{}:{} ({}, {})",
                    ServerAddressUtils.wrapIfIpv6(ipAddress),
                    port,
                    ioImplementation,
                    tlsImplementation(sslProvider));

            // TLS details are logged only for HTTPS and only when printTlsSettings is true.
            printTlsSettings(sslContext);
        }
    }

    private String tlsImplementation(SslProvider sslProvider) {
        // only implementation details of the TLS provider are returned
        switch (sslProvider) {
            case JDK:
                Provider[] providers = Security.getProviders("SSLContext.TLS");
                // For JDK TLS, the first provider offering SSLContext.TLS in preference order is
                // reported by its toString.
                return providers != null && providers.length > 0 ? providers[0].toString() : "no TLS implementation info";
            case OPENSSL:
                return nativeTlsBindingInfo();
            case OPENSSL_REFCNT:
                return nativeTlsBindingInfo() + ", reference-counted";
            default:
                // Reached only by an SslProvider constant not listed above.
                throw new IllegalStateException("unknown TLS provider: " + sslProvider);
        }
    }

    private String nativeTlsBindingInfo() {
        try {
            // can fail due to linkage errors
            Package sslPackage = SSL.class.getPackage();
            // Title and version come from the package manifest; without either, the fallback text
            // is returned.
            if (sslPackage == null || sslPackage.getImplementationTitle() == null || sslPackage.getImplementationVersion() == null)
                return "no TLS implementation info";
            return sslPackage.getImplementationTitle() + " " + sslPackage.getImplementationVersion();
        } catch (Throwable ex) {
            return "no TLS implementation info";
        }
    }

    private void printTlsSettings(SslContext sslContext) {
        if (Boolean.parseBoolean(System.getProperty("printTlsSettings", "false"))) {
            logger.info("Session cache size: {}", sslContext.sessionCacheSize());
            logger.info("Session timeout: {}", sslContext.sessionTimeout());

            // A throwaway engine is created only to read the effective protocol and cipher
            // settings and is released afterwards, since OpenSSL engines are reference-counted.
            SSLEngine engine = sslContext.newEngine(ByteBufAllocator.DEFAULT);
            try {
                PolicyManagerServerStarter.logTlsConfiguration(logger, engine);
            } finally {
                ReferenceCountUtil.release(engine);
            }
        }
    }

    @Override
    protected void doStop() {
        // server is null if binding failed, so there is nothing to stop after a failed bind.
        if (server != null) {
            server.disposeNow(STOP_TIMEOUT);
        }
    }

    public static final class Builder {

        /**
         * Fixed at builder creation from TlsSettings; there is no setter.
         */
        private final SslProvider sslProvider = TlsSettings.tlsProvider();
        private KeyManagerFactory keyManagerFactory;
        private String host;
        /**
         * Stays 0 unless set, and port 0 makes the operating system choose a free port at bind.
         */
        private int port;
        private String name;
        private BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> handler;
        /**
         * Used unless portBindingHandler replaces it.
         */
        private PortBindingHandler portBindingHandler = new PortBindingHandler();

        public static Builder nettyHttpServer() {
            return new Builder();
        }

        public Builder keyManagerFactory(KeyManagerFactory keyManagerFactory) {
            this.keyManagerFactory = keyManagerFactory;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder handler(BiFunction<HttpServerRequest, HttpServerResponse, Mono<Void>> handler) {
            this.handler = handler;
            return this;
        }

        public Builder portBindingHandler(PortBindingHandler portBindingHandler) {
            this.portBindingHandler = portBindingHandler;
            return this;
        }

        public NettyHttpServer build() {
            return new NettyHttpServer(this);
        }
    }
}
