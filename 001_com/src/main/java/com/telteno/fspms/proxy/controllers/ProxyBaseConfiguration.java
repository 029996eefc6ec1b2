/*
 * Sets up the proxy's reactive web stack. It imports the shared web and host-interface
 * configuration, the request log, the host-interface handler and the web resource controller. It
 * wraps every WebFilter bean into one chain in front of the main handler, supplies a session
 * manager, and builds the Netty server that serves the host-interface handler.
 */
package com.telteno.fspms.proxy.controllers;

import com.telteno.fspms.hostinterface.CommonHostInterfaceConfiguration;
import com.telteno.fspms.hostinterface.HostInterfaceHandler;
import com.telteno.fspms.utils.reactive.EnableExtendedWebFlux;
import com.telteno.fspms.utils.reactive.NettyHttpServer;
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog;
import com.telteno.fspms.web.ReactiveWebConfiguration;
import com.telteno.fspms.web.WebResourceController;

import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.web.server.MatcherSecurityWebFilterChain;
import org.springframework.security.web.server.WebFilterChainProxy;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebHandler;
import org.springframework.web.server.handler.FilteringWebHandler;
import org.springframework.web.server.session.DefaultWebSessionManager;
import org.springframework.web.server.session.WebSessionManager;

@Configuration
@EnableExtendedWebFlux
@Import({
        ReactiveWebConfiguration.class,
        CommonHostInterfaceConfiguration.class,
        NettyNcsaRequestLog.class,
        HostInterfaceHandler.class,
        WebResourceController.class
})
public class ProxyBaseConfiguration {
    @Bean
    public FilteringWebHandler filteringWebHandler(WebHandler webHandler, List<WebFilter> webFilters) {
        return new FilteringWebHandler(
                webHandler,
                Collections.singletonList(new WebFilterChainProxy(
                        new MatcherSecurityWebFilterChain(
                                ServerWebExchangeMatchers.anyExchange(),
                                webFilters
                        )
                )));
    }


    @Bean
    public WebSessionManager webSessionManager() {
        // The default manager keeps sessions in Spring's in-memory store, so sessions last only as
        // long as the process.
        return new DefaultWebSessionManager();
    }

    @Bean
    public NettyHttpServer httpServer(HostInterfaceHandler handler) {
        return NettyHttpServer.Builder.nettyHttpServer()
                .host(System.getProperty("hostModuleListeningInterface", "0.0.0.0"))
                .port(Integer.getInteger("hostModulePort", 80))
                .name("host interface")
                .handler(handler)
                .build();
    }
}
