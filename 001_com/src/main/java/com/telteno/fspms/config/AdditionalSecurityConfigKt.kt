/*
 * Re-hashes a user's stored password after a successful username/password login when the stored
 * value lacks the {bcrypt} prefix, then clears the raw password from the authentication token.
 */
@file:JvmName("AdditionalSecurityConfigKt")

package com.telteno.fspms.config

import com.telteno.fspms.api.users.User
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.users.UserRepository
import org.springframework.context.ApplicationListener
import org.springframework.context.annotation.Bean
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.crypto.password.PasswordEncoder

@Bean
fun migratePasswordOnAuthSuccessListener(
    encoder: PasswordEncoder,
    userRepository: UserRepository,
    dbOperations: DbOperations
) =
    ApplicationListener<AuthenticationSuccessEvent> { event ->
        val auth = (event.authentication as? UsernamePasswordAuthenticationToken)
            // if it's null password check did not happen here.
            ?.takeIf { it.credentials != null }

        if (auth != null) {
            val principal = auth.principal as User
            // For example, a stored value such as "{bcrypt}..." yields null, so nothing is
            // rewritten; any other stored value counts as legacy.
            val legacyPassword = principal.password.takeUnless { it.startsWith("{bcrypt}") }
            if (legacyPassword != null) {
                val newPasswordHash = encoder.encode(auth.credentials as CharSequence)
                // The password update runs inside a transaction and targets the row for the
                // authenticated name.
                dbOperations.transactionOperations.executeWithoutResult {
                    userRepository.updateUserPassword(newPasswordHash, auth.name)
                }
            }
            // Runs after encoding, because encoding reads the raw credentials. It also runs when
            // no migration was needed.
            auth.eraseCredentials()
        }
    }
