package com.telteno.fspms.auth

import com.telteno.fspms.api.users.User
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import reactor.core.publisher.Mono

/**
 * Utility methods for dealing with the current security context when working reactively.
 */
object ReactiveAuthUtils {

    /**
     * Returns a mono wrapping the authenticated user in the context.
     *
     * This mono can return empty when authentication does not happen or principal is not a [User].
     */
    @JvmStatic
    fun getAuthenticatedUser(): Mono<User> =
        ReactiveSecurityContextHolder.getContext()
            .map { it.authentication }
            .map { it.principal }
            .ofType(User::class.java)
}
