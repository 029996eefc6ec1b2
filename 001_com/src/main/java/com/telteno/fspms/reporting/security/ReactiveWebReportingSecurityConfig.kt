/*
 * Sets up WebFlux security for web reporting, active only when its condition holds. One filter
 * chain covers every path: login paths and GET resources are open, API paths need one of three
 * roles, and everything else needs a login. Logins arrive as POST to /api/v1/login, are read by
 * the JSON converter, checked by the authentication manager and kept in the web session.
 * Unauthenticated callers get 401 on API paths and a redirect to /login elsewhere.
 */
package com.telteno.fspms.reporting.security

import com.telteno.fspms.config.AdditionalSecurityConfig
import com.telteno.fspms.reporting.WebReportingCondition
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.security.authentication.ReactiveAuthenticationManager
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity
import org.springframework.security.config.web.server.ServerHttpSecurity
import org.springframework.security.web.server.DelegatingServerAuthenticationEntryPoint
import org.springframework.security.web.server.SecurityWebFilterChain
import org.springframework.security.web.server.ServerAuthenticationEntryPoint
import org.springframework.security.web.server.authentication.AuthenticationWebFilter
import org.springframework.security.web.server.authentication.HttpStatusServerEntryPoint
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationEntryPoint
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler
import org.springframework.security.web.server.authentication.logout.HttpStatusReturningServerLogoutSuccessHandler
import org.springframework.security.web.server.context.ServerSecurityContextRepository
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers.pathMatchers
import org.springframework.web.cors.CorsConfiguration

@Configuration
@EnableWebFluxSecurity
@Import(AdditionalSecurityConfig::class, WebReportingApiAuthenticationHandlersConfiguration::class)
@Conditional(value = [WebReportingCondition::class])
class ReactiveWebReportingSecurityConfig {

    /**
     * Static resource paths; the chain opens them only for GET.
     */
    private val resourceMatchers = arrayOf("/css/**", "/fonts/**", "/img/**", "/js/**", "/favicon**")
    private val apiMatchers = arrayOf("/api/v1/**")
    /**
     * Open to any method, so the login POST under /api/v1 is not caught by the role check on API
     * paths.
     */
    private val loginMatchers = arrayOf("/login", "/api/v1/login", "/legacyWebReporting")
    /**
     * Catch-all pattern; it must stay last in each ordered list because it also matches every
     * other path.
     */
    private val webMatchers = arrayOf("/**")

    /**
     * Entries are tried in order: API paths get a bare 401, and any other path is redirected to
     * /login through the given redirect strategy. Swapping the entries would send API clients a
     * redirect, since the catch-all also matches API paths.
     */
    @Bean
    fun authEntryPoint(webRedirectStrategy: ReturnUrlRedirectStrategy): DelegatingServerAuthenticationEntryPoint =
        DelegatingServerAuthenticationEntryPoint(
            DelegatingServerAuthenticationEntryPoint.DelegateEntry(
                pathMatchers(*apiMatchers),
                HttpStatusServerEntryPoint(HttpStatus.UNAUTHORIZED)
            ),
            DelegatingServerAuthenticationEntryPoint.DelegateEntry(
                pathMatchers(*webMatchers),
                RedirectServerAuthenticationEntryPoint("/login")
                    .apply { setRedirectStrategy(webRedirectStrategy) }
            )
        )

    @Bean
    fun authConverter(): ServerAuthenticationConverter =
        JsonAuthenticationConverter()


    /**
     * Keeps the security context in the WebSession, so a successful login carries over to later
     * requests in the same session.
     */
    @Bean
    fun securityContextRepository(): ServerSecurityContextRepository =
        WebSessionServerSecurityContextRepository()

    /**
     * Origins come from the comma-separated enableCorsFor property, so "x, y" becomes ["x", "y"]
     * after trimming.
     */
    @Bean
    fun corsConfig(@Value("\${enableCorsFor:}") enableCorsFor: String): CorsConfiguration =
        CorsConfiguration().apply {

            allowedOrigins = enableCorsFor.split(",").map(String::trim)
            allowedHeaders = listOf(
                "Content-Type", "X-Requested-With", "accept", "Origin", "Access-Control-Request-Method",
                "Access-Control-Request-Headers"
            )
            exposedHeaders = listOf("Access-Control-Allow-Origin", "Access-Control-Allow-Credentials", "Set-Cookie")
            allowedMethods = listOf("*")
            // Lets cross-origin callers send credentials such as cookies.
            allowCredentials = true
        }

    /**
     * Authorization rules are checked in declaration order and the first match wins, so the open
     * login and resource rules must come before the role and catch-all rules. hasAnyRole expects
     * authorities carrying the ROLE_ prefix. With anonymous access off, an unauthenticated request
     * is handed to the entry point. Form login only processes POST /api/v1/login, and logout at
     * /api/v1/logout answers with a status instead of a redirect. The CORS source returns the same
     * configuration for every request.
     */
    @Bean
    fun webSecurityChain(
        http: ServerHttpSecurity,
        authenticationManager: ReactiveAuthenticationManager,
        securityContextRepository: ServerSecurityContextRepository,
        authEntryPoint: ServerAuthenticationEntryPoint,
        authenticationConverter: ServerAuthenticationConverter,
        authSuccessHandler: ServerAuthenticationSuccessHandler,
        authFailureHandler: ServerAuthenticationFailureHandler,
        corsConfiguration: CorsConfiguration
    ): SecurityWebFilterChain =
        http.securityMatcher(pathMatchers(*webMatchers))
            .authorizeExchange()
            .pathMatchers(*loginMatchers).permitAll()
            .matchers(pathMatchers(HttpMethod.GET, *resourceMatchers)).permitAll()
            .pathMatchers(*apiMatchers).hasAnyRole("ADMIN", "USER", "HELPDESK")
            .pathMatchers(*webMatchers).authenticated()
            .and()
            .httpBasic().disable()
            .anonymous().disable()
            .formLogin().authenticationEntryPoint(authEntryPoint)
            .requiresAuthenticationMatcher(pathMatchers(HttpMethod.POST, "/api/v1/login"))
            .authenticationManager(authenticationManager)
            .authenticationSuccessHandler(authSuccessHandler)
            .authenticationFailureHandler(authFailureHandler)
            .and()
            .headers().cache().disable()
            .and()
            .csrf().disable()
            .cors().configurationSource { corsConfiguration }
            .and()
            .logout().logoutUrl("/api/v1/logout")
            .logoutSuccessHandler(HttpStatusReturningServerLogoutSuccessHandler())
            .and()
            .securityContextRepository(securityContextRepository)
            .build()
            .also { secChain ->
                // Let the login filters read credentials with the given converter
                secChain.webFilters
                    .filter {
                        // Every AuthenticationWebFilter in the built chain, including the
                        // form-login one, gets the JSON converter in place of the converter it was
                        // built with.
                        it is AuthenticationWebFilter
                    }
                    .cast(AuthenticationWebFilter::class.java)
                    .toStream()
                    .forEach { it.setServerAuthenticationConverter(authenticationConverter) }
            }
}
