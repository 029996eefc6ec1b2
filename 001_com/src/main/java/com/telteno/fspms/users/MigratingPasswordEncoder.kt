package com.telteno.fspms.users

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.DelegatingPasswordEncoder
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder
import org.springframework.stereotype.Component

/**
 * Passwords are matched and encoded through `DelegatingPasswordEncoder` from spring-security.
 *
 * Passwords in a database are prefixed with a hint for which encoder they should be matched with.
 * Newly generated passwords are encoded with Bcrypt and get the `bcrypt` prefix.
 *
 * Passwords without a known prefix are matched with `DefaultPasswordEncoderForMatches`,
 * which is set here to a SHA-256 `MessageDigestPasswordEncoder` with 1024 iterations.
 */
@Component
internal class MigratingPasswordEncoder : DelegatingPasswordEncoder(
    BCRYPT_ID,
    mapOf(
        BCRYPT_ID to BCryptPasswordEncoder()
    )
) {

    companion object {
        private const val BCRYPT_ID = "bcrypt"
    }

    /**
     * Only matching uses this encoder, for stored hashes without a known prefix; new passwords are
     * still encoded with bcrypt.
     */
    init {
        val encoder = MessageDigestPasswordEncoder("SHA-256")
        // Must equal the iteration count the legacy hashes were made with, or those passwords stop
        // matching.
        encoder.setIterations(1024)

        setDefaultPasswordEncoderForMatches(encoder)
    }
}
