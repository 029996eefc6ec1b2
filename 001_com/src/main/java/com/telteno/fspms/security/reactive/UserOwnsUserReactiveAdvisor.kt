package com.telteno.fspms.security.reactive

import com.telteno.fspms.api.security.UserOwnsUser
import com.telteno.fspms.api.users.User
import javax.inject.Provider
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

/**
 * Ensure a given method/class is only allowed to call if current user owns the
 * user. Pass username or [User].
 * There can be several parameters annotated.
 * Annotation: [UserOwnsUser].
 * It relies on [ReactiveSecurityValidator.userOwnsUserWithUsername].
 */
@Component
open class UserOwnsUserReactiveAdvisor(
        securityValidatorProvider: Provider<ReactiveSecurityValidator>):
        PmsParameterAnnotationReactiveAdvisor(
                UserOwnsUser::class.java, securityValidatorProvider) {

    /**
     * A principal that is not a User makes cast() emit a ClassCastException error, so no ownership
     * check runs.
     */
    override fun checkParameters(parameters: List<Any>, authentication: Authentication): Mono<Boolean>
            = Mono.just(authentication.principal)
                .cast(User::class.java)
                .flatMap {
                    // String parameters are taken as usernames, and a User is reduced to its
                    // username, so both forms go through the same validator call. The then() chain
                    // returns only the last parameter's Boolean, and with no parameters it returns
                    // an empty Mono.
                    user -> parameters
                        .map { parameter ->
                            when (parameter) {
                                is String -> securityValidator.userOwnsUserWithUsername(user, parameter)
                                is User -> securityValidator.userOwnsUserWithUsername(
                                        user, parameter.username)
                                else -> throw IllegalArgumentException(
                                        "@UserOwnsUser does not support parameters of type "
                                        + parameter.javaClass)
                            }
                        }
                        .fold(Mono.empty<Boolean>(), { currentMono, parameterMono ->
                            // all parameters must be owned by the user
                            currentMono.then(parameterMono)
                        })
                }

}
