package com.telteno.fspms.config

import com.telteno.fspms.utils.reactive.CurrentEventLoop
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.ReactiveAuthenticationManager
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 * The blocking authentication manager for the reactive web interfaces: it runs off the event loop
 * (it queries the database and LDAP) and the result is handed back to the event loop that asked.
 */
@Component
class FspmsReactiveAuthenticationManagerAdapter(
    private val authenticationManager: AuthenticationManager,
    private val currentEventLoop: CurrentEventLoop
) : ReactiveAuthenticationManager {

    override fun authenticate(authentication: Authentication): Mono<Authentication> =
        Mono.defer {
            val authenticated = Mono.fromCallable { authenticationManager.authenticate(authentication) }
                .subscribeOn(Schedulers.boundedElastic())
                .filter { it.isAuthenticated }
            if (currentEventLoop.inAnyEventLoop()) authenticated.publishOn(currentEventLoop.scheduler) else authenticated
        }
}
