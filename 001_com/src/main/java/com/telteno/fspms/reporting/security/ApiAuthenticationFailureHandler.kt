/*
 * Answers a failed API login with a bare 403 and no body, redirect or exception detail.
 */
package com.telteno.fspms.reporting.security

import org.springframework.http.HttpStatus
import org.springframework.security.core.AuthenticationException
import org.springframework.security.web.server.WebFilterExchange
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
class ApiAuthenticationFailureHandler : ServerAuthenticationFailureHandler {

    override fun onAuthenticationFailure(webFilterExchange: WebFilterExchange, exception: AuthenticationException): Mono<Void> {
        // fromRunnable defers setting the status until the security chain subscribes to the
        // returned Mono.
        return Mono.fromRunnable { webFilterExchange.exchange.response.statusCode = HttpStatus.FORBIDDEN }
    }
}
