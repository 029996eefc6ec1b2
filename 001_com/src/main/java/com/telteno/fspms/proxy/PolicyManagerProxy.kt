/*
 * Spring configuration, active only under PmProxyCondition, that brings in ProxyBaseConfiguration
 * and defines two beans. The first is an HTTPS Netty server that serves HostInterfaceHandler with
 * the key manager of ProxyTlsCredential. The second is an SslContext for upstream connections,
 * built from the trusted certificates service.
 */
package com.telteno.fspms.proxy

import com.telteno.fspms.config.upstreamServerSslContext
import com.telteno.fspms.hostinterface.HostInterfaceHandler
import com.telteno.fspms.https.TrustedCertificatesService
import com.telteno.fspms.proxy.controllers.ProxyBaseConfiguration
import com.telteno.fspms.utils.reactive.NettyHttpServer
import io.netty.handler.ssl.SslContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Runs in Policy Manager node to serve the host interface over HTTPS.
 */
@Configuration
@Conditional(PmProxyCondition::class)
@Import(ProxyBaseConfiguration::class)
class PolicyManagerProxy {

    @Bean
    fun httpsServer(
            handler: HostInterfaceHandler?,
            tlsCredentialRepository: ProxyTlsCredential
    ) = NettyHttpServer.Builder.nettyHttpServer()
            .keyManagerFactory(tlsCredentialRepository.getKeyManagerFactory())
            .host(System.getProperty("hostModuleListeningInterface", "0.0.0.0"))
            .port(Integer.getInteger("hostModuleHttpsPort", 443))
            .name("host interface")
            .handler(handler)
            .build()

    /**
     * Although the parameter is nullable, `!!` throws if no TrustedCertificatesService is
     * injected, so bean creation fails.
     */
    @Bean
    fun upstreamSslContext(
            trustedCertificatesService: TrustedCertificatesService?
    ): SslContext = upstreamServerSslContext(trustedCertificatesService!!)
}
