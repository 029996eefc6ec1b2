package com.telteno.fspms.config;

import com.telteno.common.http.ProxySetting;
import com.telteno.common.http.ProxyUtils;
import com.telteno.common.http.UserAgent;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.monitoring.ExportServerMetricsCondition;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import reactor.netty.http.HttpResources;
import reactor.netty.resources.LoopResources;

/**
 * Infrastructure shared by the server and all proxy modes: event loops, outgoing web clients, the
 * HTTP proxy, child process handling and metrics export.
 */
@Configuration
@Import(CurrentEventLoop.class)
public class CommonConfig {

    /**
     * The loops the Netty servers run on (they use the global HTTP resources too), so that
     * {@link CurrentEventLoop} recognises their threads. The global resources outlive the context.
     */
    @Bean(destroyMethod = "")
    public LoopResources loopResources() {
        return HttpResources.get();
    }

    /**
     * The HTTP proxy for Internet connections, from "address" in ${dataPath}/fspms.proxy.config
     * ("host:port", "http://host:port" or "http://user:password@host:port"); without it connections
     * are direct and there is no such bean.
     */
    @Bean
    public ProxySetting httpProxy(@Value("${fspms.address:}") String address) {
        return StringUtils.isBlank(address) ? null : ProxyUtils.getProxySetting(address);
    }

    /**
     * Upstream connections (proxy modes) trust the trusted certificates; where that service is
     * absent the factory has no upstream client.
     */
    @Bean
    public WebClientFactory webClientFactory(ObjectProvider<TrustedCertificatesService> trustedCertificatesService,
                                             ObjectProvider<ProxySetting> httpProxy,
                                             UserAgent userAgent) {
        TrustedCertificatesService trustedCertificates = trustedCertificatesService.getIfAvailable();
        return new WebClientFactory(
                trustedCertificates != null ? ClientSslContextsKt.upstreamServerSslContext(trustedCertificates) : null,
                ClientSslContextsKt.inetSslContext(),
                httpProxy.getIfAvailable(),
                userAgent);
    }

    /**
     * Kills child processes that still run when the JVM exits.
     */
    @Bean
    public ProcessDestroyer childProcessesDestroyer() {
        return new ShutdownHookProcessDestroyer();
    }

    @Bean
    public FileSystemManager fileSystemManager() throws FileSystemException {
        return VFS.getManager();
    }

    /**
     * Added to the global registry, so it exports every meter of the server.
     */
    @Bean
    @Conditional(ExportServerMetricsCondition.class)
    public PrometheusMeterRegistry prometheusMeterRegistry() {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        Metrics.addRegistry(registry);
        return registry;
    }
}
