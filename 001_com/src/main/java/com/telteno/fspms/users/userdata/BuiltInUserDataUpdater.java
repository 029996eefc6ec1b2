/*
 * Stores a password hash for built-in users: the raw password goes through unscrambleIfNeeded, is
 * encoded with the PasswordEncoder, and is inserted into user_passwords under the user's id.
 */
package com.telteno.fspms.users.userdata;

import com.telteno.common.security.ScramblingKt;
import com.telteno.fspms.api.users.User;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.crypto.password.PasswordEncoder;

public class BuiltInUserDataUpdater extends AccountDataUpdater {

    private final PasswordEncoder passwordEncoder;

    public BuiltInUserDataUpdater(final PasswordEncoder passwordEncoder, final JdbcOperations jdbcOperations) {
        super(jdbcOperations);
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public void insertData(final User user) {
        // Unscrambling comes before encoding, so the hash covers the plain password and not its
        // scrambled form.
        final String encodedPassword = passwordEncoder.encode(ScramblingKt.unscrambleIfNeeded(user.getPassword()));
        jdbcOperations.update("INSERT INTO user_passwords (user_id, password) VALUES (?, ?)",
                user.getId(), encodedPassword);
    }

}
