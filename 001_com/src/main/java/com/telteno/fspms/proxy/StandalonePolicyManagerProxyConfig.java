/*
 * Root Spring configuration for the standalone proxy. It turns on aspect proxies, scheduling,
 * MBean export and heap shrinking, imports the shared, monitoring, GUTS2, download-limit, IPC,
 * controller and H2 configurations, and scans the GUTS2 download and server packages. It adds its
 * own product version and user agent beans and a GUTS2 update source that points at a configurable
 * URL rather than an upstream server.
 */
package com.telteno.fspms.proxy;

import com.telteno.common.guts2.Guts2Config;
import com.telteno.common.guts2.download.Guts2UpdatesSource;
import com.telteno.common.http.UserAgent;
import com.telteno.common.http.client.ApacheHttpClientFactory;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.webapp.CommonBeansConfig;
import com.telteno.commons.java.util.version.FscVersion;
import com.telteno.fspms.ProxyInstanceChecker;
import com.telteno.fspms.config.CommonConfig;
import com.telteno.fspms.config.H2DbConfig;
import com.telteno.fspms.config.MonitoringConfig;
import com.telteno.fspms.guts2.Guts2Server;
import com.telteno.fspms.hostinterface.DownloadLimitGuard;
import com.telteno.fspms.proxy.controllers.ProxyBaseConfiguration;
import com.telteno.fspms.proxy.controllers.welcome.WelcomeProxyController;
import com.telteno.fspms.utils.reactive.LocalIpcServer;
import com.telteno.heapshrink.EnableHeapShrink;

import java.net.URI;

import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.EnableMBeanExport;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Beans related to standalone Policy Manager Proxy.
 */
@Configuration
@EnableAspectJAutoProxy
@EnableScheduling
@EnableMBeanExport
@EnableHeapShrink
@Import({CommonBeansConfig.class,
        CommonConfig.class,
        MonitoringConfig.class,
        Guts2Config.class,
        Guts2Server.class,

        DownloadLimitGuard.class,
        LocalIpcServer.class,
        WelcomeProxyController.class,
        ProxyBaseConfiguration.class,
        H2DbConfig.class})
@ComponentScan(basePackages = {
        "com.telteno.fspms.service.guts2.download",
        "com.telteno.fspms.service.guts2.server"})
public class StandalonePolicyManagerProxyConfig {
    @Bean
    public FscVersion productVersion() {
        // The version is read from the metadata of this class as returned by thisClass.
        return FscVersion.versionOf(ClassExtensionsKt.thisClass());
    }
    
    @Bean
    public UserAgent userAgent()
    {
        // Calling productVersion() inside a full @Configuration class goes through the Spring
        // proxy and returns the singleton bean rather than a new instance; the agent is named
        // FSPMP and carries the proxy type as its single extra token.
        return new UserAgent("FSPMP",
                productVersion(),
                new String[]{ProxyInstanceChecker.getProxyType()});
    }

    /**
     * Used to initiate download of file from upstream PM
     */
    @Bean
    public Guts2UpdatesSource guts2UpdatesSource(
            @Value("${guts2ServerUrl:#{\"http://guts2.updates.example\"}}") String guts2ServerUrl,
            UserAgent userAgent) {
        // Uses the default pooling client with no custom trust strategy, unlike the reverse-proxy
        // source, which checks certificates against the trusted list.
        HttpClientBuilder httpClientBuilder = ApacheHttpClientFactory.createPoolingHttpClient()
                .setUserAgent(userAgent.toString());
        // URI.create throws IllegalArgumentException on a malformed guts2ServerUrl, which fails
        // bean creation; when the property is absent, the SpEL literal in the @Value default is
        // used.
        return Guts2UpdatesSource.updatesSource(URI.create(guts2ServerUrl), httpClientBuilder);
    }
}
