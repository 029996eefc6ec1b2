/*
 * Builds the reporting web server, which exists only when WebReportingCondition matches. It is a
 * Netty server using TLS on a configurable host and port. Its handler passes each request through
 * the security filter chains and then to the WebFlux dispatcher. Router beans serve the bundled
 * static assets, redirect to the legacy reporting port, and return the single index page for any
 * other non-API GET path. Static routes are ordered first and the index fallback last, so the
 * specific routes are tried before the catch-all.
 */
package com.telteno.fspms.reporting

import com.telteno.commons.java.spring.context.ResourceUtilsMessageSource
import com.telteno.fspms.api.FspmsInstanceInfo
import com.telteno.fspms.https.MasterTlsCredential
import com.telteno.fspms.monitoring.TrafficTags
import com.telteno.fspms.utils.reactive.EnableExtendedWebFlux
import com.telteno.fspms.utils.reactive.NettyHttpServer
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog
import com.telteno.fspms.utils.reactive.NettyServerHandler
import com.telteno.fspms.utils.reactive.RequestDataInterceptor
import java.time.Clock
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.MessageSource
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.EnableAspectJAutoProxy
import org.springframework.context.annotation.Import
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.core.io.ClassPathResource
import org.springframework.core.io.Resource
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.security.web.server.WebFilterChainProxy
import org.springframework.web.reactive.DispatcherHandler
import org.springframework.web.reactive.function.server.RequestPredicates.GET
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.RouterFunctions
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.server.WebExceptionHandler
import org.springframework.web.server.handler.FilteringWebHandler
import org.springframework.web.server.session.WebSessionManager

/**
 * PMP reporting service configuration.
 *
 * Controlled by property `webReportingEnabled`.
 */
@Configuration
@EnableExtendedWebFlux
@EnableAspectJAutoProxy
@EnableScheduling
@Conditional(WebReportingCondition::class)
@ComponentScan("com.telteno.fspms.reporting", "com.telteno.fspms.reporting.*")
@Import(NettyNcsaRequestLog::class)
open class WebReportingConfig {
    @Bean
    open fun readTimeoutProvider() : NettyServerHandler.ReadTimeoutProvider {
        // Built from the name adminInterfaceReadTimeout and a value of 120000 ms (two minutes).
        // The handler bean calls get() on it to obtain its read timeout.
        return NettyServerHandler.ReadTimeoutProvider("adminInterfaceReadTimeout", TimeUnit.MINUTES.toMillis(2))
    }

    @Bean
    open fun webReportingServerHandler(webHandler: DispatcherHandler,
                                webFilters: List<WebFilterChainProxy>,
                                webExceptionHandler: WebExceptionHandler,
                                clock: Clock,
                                webReportingInterceptor: RequestDataInterceptor.Builder,
                                requestLog: NettyNcsaRequestLog,
                                @Qualifier("webReportingSessionManager") sessionManager: WebSessionManager,
                                readTimeoutProvider : NettyServerHandler.ReadTimeoutProvider
    ) : NettyServerHandler {
        // FilteringWebHandler runs the listed WebFilterChainProxy filters before passing the
        // exchange to the DispatcherHandler, so the security filters see each request before any
        // router or controller does.
        val handler = FilteringWebHandler(webHandler, webFilters)
        // get() is called once, when this bean is created, and its result is fixed for the
        // handler's lifetime.
        val readTimeout = readTimeoutProvider.get()
        return NettyServerHandler(handler, webExceptionHandler, clock, webReportingInterceptor, requestLog, sessionManager, readTimeout)
    }

    @Bean
    open fun webReportingServer(webReportingServerHandler: NettyServerHandler, tlsCredential: MasterTlsCredential): NettyHttpServer {
        val builder = NettyHttpServer.Builder.nettyHttpServer().keyManagerFactory(tlsCredential.getKeyManagerFactory())
                .host(System.getProperty("webReportingListeningInterface", "0.0.0.0"))

        // Integer.getInteger reads the webReportingPort system property and falls back to 8081
        // when the property is absent or is not a valid integer.
        val port = Integer.getInteger("webReportingPort", 8081)
        return builder
                .port(port)
                .name("web reporting")
                .handler(webReportingServerHandler)
                .build()
    }

    @Bean
    open fun webReportingInterceptor(): RequestDataInterceptor.Builder {
        // Counts inbound traffic, outbound traffic and requests under the web reporting traffic
        // tags. The builder is injected into the server handler bean.
        return RequestDataInterceptor.Builder.requestDataCounter()
                .inboundTraffic(TrafficTags.webReportingInboundTraffic)
                .outboundTraffic(TrafficTags.webReportingOutboundTraffic)
                .requestCounter(TrafficTags.webReportingRequests)
    }

    @Bean
    @Order(1)
    open fun staticResourcesRouter() : RouterFunction<ServerResponse> {
        // Each route maps a URL pattern to a classpath folder. For example, /css/site.css is
        // served from com/telteno/fspms/reporting/resources/css/site.css.
        val cssRoute = RouterFunctions.resources(
            "/css/**", ClassPathResource("com/telteno/fspms/reporting/resources/css/"))
        val fontsRoute = RouterFunctions.resources(
            "/fonts/**", ClassPathResource("com/telteno/fspms/reporting/resources/fonts/"))
        val imgRoute = RouterFunctions.resources(
            "/img/**", ClassPathResource("com/telteno/fspms/reporting/resources/img/"))
        val jsRoute = RouterFunctions.resources(
            "/js/**", ClassPathResource("com/telteno/fspms/reporting/resources/js/"))
        val faviconRoute = RouterFunctions.resources(
            "/favicon**", ClassPathResource("com/telteno/fspms/reporting/resources/"))
        // and() tries the routes in this order, and a request that matches none of them falls
        // through to the router beans with later order.
        return cssRoute.and(fontsRoute).and(imgRoute).and(jsRoute).and(faviconRoute)
    }

    @Bean
    @Order(2)
    open fun legacyWebReporting(fspmsInfo : FspmsInstanceInfo) : RouterFunction<ServerResponse> {
        // Answers with 302 and the same scheme and host on the legacy reporting port, with the
        // original path and query removed.
        return RouterFunctions.route(GET("/legacyWebReporting")) {
                request ->
            val redirectTo = request.uriBuilder()
                .replacePath("")
                .port(fspmsInfo.getLegacyWebReportingPort())
                .replaceQuery("")
                .pathSegment("")
                .build()
            ServerResponse.status(HttpStatus.FOUND).location(redirectTo).build()
         }
    }

    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    open fun indexPageRouter(@Value("classpath:/com/telteno/fspms/reporting/resources/index.html") indexHtml: Resource) : RouterFunction<ServerResponse> {
        // Any GET path not under /api/ returns index.html. For example, /reports/daily gets the
        // same page. Because this router has the lowest precedence, the static and redirect routes
        // match first.
        return RouterFunctions.route(GET("/**").and { request -> !request.path().startsWith("/api/") }) {
            _ -> ServerResponse.ok().contentType(MediaType.TEXT_HTML).bodyValue(indexHtml)
        }
    }

    @Bean
    open fun messageSource(): MessageSource {
        // Spring's application context uses a bean named messageSource to resolve its messages.
        return ResourceUtilsMessageSource(WebReportingConfig::class.java)
    }
}
