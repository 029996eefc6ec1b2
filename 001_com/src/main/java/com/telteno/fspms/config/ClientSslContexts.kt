/*
 * Builds Netty client TLS contexts that share one set of protocol, cipher and session-cache
 * settings and differ only in how server certificates are trusted.
 */
package com.telteno.fspms.config

import com.telteno.common.http.TlsSettings
import com.telteno.common.security.TrustStoreSocketFactory
import com.telteno.fspms.https.TrustedCertificatesService
import com.telteno.fspms.proxy.ProxyTrustManager
import com.telteno.fspms.security.CustomTrustManagerFactory
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder

/**
 * Certificate checks go through the proxy trust manager, which is backed by the trusted
 * certificates service.
 */
fun upstreamServerSslContext(trustedCertificatesService: TrustedCertificatesService) =
    clientSslContextBuilder()
        .trustManager(CustomTrustManagerFactory(ProxyTrustManager(trustedCertificatesService)))
        .build()

fun inetSslContext() =
    clientSslContextBuilder()
        .trustManager(CustomTrustManagerFactory(TrustStoreSocketFactory.getCompositeX509TrustManager()))
        .build()

/**
 * The session timeout is in seconds: 4 * 3600 = 14,400, which is four hours. Up to 10,000 sessions
 * are cached.
 */
private fun clientSslContextBuilder() =
    SslContextBuilder.forClient()
        .sslProvider(TlsSettings.tlsProvider())
        .protocols(*TlsSettings.enabledProtocols())
        .ciphers(TlsSettings.enabledCipherSuites())
        .sessionCacheSize(10_000)
        .sessionTimeout(4 * 3600)
