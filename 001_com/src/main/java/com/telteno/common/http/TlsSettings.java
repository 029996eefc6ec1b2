package com.telteno.common.http;

import io.netty.handler.ssl.OpenSsl;
import io.netty.handler.ssl.SslProvider;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * The TLS protocols and cipher suites enabled on every TLS connection, client or server.
 */
public final class TlsSettings {

    private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    /**
     * Forward-secret AEAD suites, strongest first (IANA names, understood by both JSSE and
     * OpenSSL through Netty).
     */
    private static final List<String> CIPHER_SUITES = List.of(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");

    private TlsSettings() {
    }

    /**
     * OpenSSL when Netty's native library is available, otherwise the JDK implementation.
     */
    public static SslProvider tlsProvider() {
        return OpenSsl.isAvailable() ? SslProvider.OPENSSL : SslProvider.JDK;
    }

    public static String[] enabledProtocols() {
        return PROTOCOLS.clone();
    }

    /**
     * The cipher suites for Netty; with the JDK provider only those it supports.
     */
    public static List<String> enabledCipherSuites() {
        return tlsProvider() == SslProvider.JDK ? List.of(jsseEnabledCipherSuites()) : CIPHER_SUITES;
    }

    /**
     * The enabled cipher suites that the JDK's TLS implementation supports.
     */
    public static String[] jsseEnabledCipherSuites() {
        try {
            final Set<String> supported = Set.of(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
            return CIPHER_SUITES.stream().filter(supported::contains).toArray(String[]::new);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("TLS is not available", e);
        }
    }
}
