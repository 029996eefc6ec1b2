/*
 * Declares shared Spring beans for session tracking and reactive web session handling, and pulls
 * in the listed authentication and password-encoding configuration classes. The session id
 * resolver bean declared here is injected into the web session manager bean, so each request's
 * session id is resolved through it before the session is loaded and passed on to the caller.
 */
package com.telteno.fspms.config

import com.telteno.fspms.reporting.security.EncodedWebSessionIdResolver
import com.telteno.fspms.users.GroupMemberAuthenticationManager
import com.telteno.fspms.users.MigratingPasswordEncoder
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.core.ReactiveAdapterRegistry
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication
import org.springframework.security.core.session.SessionRegistry
import org.springframework.security.core.session.SessionRegistryImpl
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebSession
import org.springframework.web.server.session.DefaultWebSessionManager
import org.springframework.web.server.session.WebSessionIdResolver
import org.springframework.web.server.session.WebSessionManager
import reactor.core.publisher.Mono

@Configuration
@EnableGlobalAuthentication
@Import(
    GroupMemberAuthenticationManager::class,
    MigratingPasswordEncoder::class,
    LdapSecurityConfig::class,
    FspmsReactiveAuthenticationManagerAdapter::class
)
class AdditionalSecurityConfig {

    /**
     * Exposes the process-wide shared registry rather than a new instance, so every injection
     * point sees the same set of adapters.
     */
    @Bean
    fun adapterRegistry(): ReactiveAdapterRegistry =
            ReactiveAdapterRegistry.getSharedInstance()

    /** Create a single shared session registry to manage all sessions  */
    @Bean
    fun sessionRegistry(): SessionRegistry =
            SessionRegistryImpl()

    @Bean
    fun encodedWebSessionIdResolver(): WebSessionIdResolver =
            EncodedWebSessionIdResolver()

    @Bean
    fun webReportingSessionManager(
        encodedWebSessionIdResolver: WebSessionIdResolver,
        currentEventLoop: CurrentEventLoop
    ): WebSessionManager =
        (object : DefaultWebSessionManager() {
            // Re-emits the loaded session on the current event loop's scheduler, so downstream
            // subscribers continue on that scheduler rather than on whichever thread the session
            // store completed on.
            override fun getSession(exchange: ServerWebExchange): Mono<WebSession> {
                return super.getSession(exchange).publishOn(currentEventLoop.scheduler)
            }
        }).apply {
            // Replaces the default cookie-based session id resolver with the resolver bean
            // injected above.
            this.sessionIdResolver = encodedWebSessionIdResolver
        }
}
