/*
 * Spring component that enforces @UserOwnsUser by reducing the annotated parameter to a username
 * and passing it to the security validator.
 */
package com.telteno.fspms.security

import com.telteno.fspms.api.security.UserOwnsUser
import com.telteno.fspms.api.users.User

import javax.inject.Provider

import org.springframework.stereotype.Component

@Component
class UserOwnsUserAdvisor(
        securityValidatorProvider: Provider<SecurityValidator>
) : PmsParameterAnnotationAdvisor(securityValidatorProvider, UserOwnsUser::class.java) {

    override fun checkParameter(parameter: Any) {
        // A plain String is taken as the username, and a User contributes its username; every
        // other type fails with IllegalArgumentException.
        when (parameter) {
            is String -> securityValidator.userOwnsUserWithUsername(parameter)
            is User -> securityValidator.userOwnsUserWithUsername(parameter.username)
            else -> throw IllegalArgumentException("@UserOwnsUser does not support parameters of type ${parameter.javaClass}")
        }
    }
}
