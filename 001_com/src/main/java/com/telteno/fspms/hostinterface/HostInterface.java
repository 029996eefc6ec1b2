/*
 * Spring configuration for the host-facing web interface. It scans this package, imports the
 * shared web pieces, and runs two Netty servers, one HTTP and one HTTPS. Both servers share the
 * same HostInterfaceHandler and listen on the interface set by hostModuleListeningInterface, which
 * defaults to all interfaces.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.guts2.Guts2Server;
import com.telteno.fspms.https.MasterTlsCredential;
import com.telteno.fspms.oneclient.web.host.OneClientHostInterfaceConfiguration;
import com.telteno.fspms.utils.reactive.EnableExtendedWebFlux;
import com.telteno.fspms.utils.reactive.NettyHttpServer;
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog;
import com.telteno.fspms.web.ReactiveWebConfiguration;
import com.telteno.fspms.web.WebResourceController;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.web.server.MatcherSecurityWebFilterChain;
import org.springframework.security.web.server.WebFilterChainProxy;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.handler.FilteringWebHandler;

@EnableExtendedWebFlux
@Configuration
@ComponentScan
@Import({Guts2Server.class,
    NettyNcsaRequestLog.class,
    OneClientHostInterfaceConfiguration.class,
    ReactiveWebConfiguration.class,
    WebResourceController.class})
public class HostInterface {

    // Puts every WebFilter bean into a single security filter chain that matches any exchange. The
    // handler therefore sees exactly one filter, the WebFilterChainProxy, which runs the listed
    // filters in order.
    @Bean
    public FilteringWebHandler filteringWebHandler(WebHandler webHandler, List<WebFilter> webFilters) {
        return new FilteringWebHandler(webHandler, Collections.singletonList(new WebFilterChainProxy(new MatcherSecurityWebFilterChain(ServerWebExchangeMatchers.anyExchange(), webFilters))));
    }

    @Bean
    public NettyHttpServer hostInterfaceHttpServer(HostInterfaceHandler handler) {
        // The port comes from the hostModulePort system property. Integer.getInteger falls back to
        // 80 when the property is absent or not a number.
        return NettyHttpServer.Builder.nettyHttpServer()
            .host(System.getProperty("hostModuleListeningInterface", "0.0.0.0"))
            .port(Integer.getInteger("hostModulePort", 80))
            .name("host interface")
            .handler(handler)
            .build();
    }

    @Bean
    public NettyHttpServer hostInterfaceHttpsServer(HostInterfaceHandler handler, MasterTlsCredential tlsCredential) {
        // Same as the HTTP server, plus TLS from the master credential's key manager. The port
        // comes from hostModuleHttpsPort and defaults to 443.
        return NettyHttpServer.Builder.nettyHttpServer()
            .keyManagerFactory(tlsCredential.getKeyManagerFactory())
            .host(System.getProperty("hostModuleListeningInterface", "0.0.0.0"))
            .port(Integer.getInteger("hostModuleHttpsPort", 443))
            .name("host interface")
            .handler(handler)
            .build();
    }
}
