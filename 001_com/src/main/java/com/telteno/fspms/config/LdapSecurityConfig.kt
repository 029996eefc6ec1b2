package com.telteno.fspms.config

import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.users.LdapDaoAuthenticationProvider
import com.telteno.fspms.users.UserRepository
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.ApplicationListener
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher
import org.springframework.security.authentication.ProviderManager
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.crypto.password.PasswordEncoder

/**
 * Authentication of users of the user repository: built-in users by password hash, AD users (and
 * members of AD groups) by binding to their directory.
 */
@Configuration
@Import(LdapDaoAuthenticationProvider::class)
class LdapSecurityConfig {

    /**
     * Publishes authentication events. Credentials are not erased here: the success listener
     * migrates legacy password hashes first and erases them itself.
     */
    @Bean
    fun authenticationManager(
        ldapDaoAuthenticationProvider: LdapDaoAuthenticationProvider,
        eventPublisher: ApplicationEventPublisher
    ): AuthenticationManager =
        ProviderManager(listOf(ldapDaoAuthenticationProvider)).apply {
            setAuthenticationEventPublisher(DefaultAuthenticationEventPublisher(eventPublisher))
            isEraseCredentialsAfterAuthentication = false
        }

    @Bean
    fun migratePasswordOnAuthSuccess(
        encoder: PasswordEncoder,
        userRepository: UserRepository,
        dbOperations: DbOperations
    ): ApplicationListener<AuthenticationSuccessEvent> =
        migratePasswordOnAuthSuccessListener(encoder, userRepository, dbOperations)
}
