package com.telteno.fspms.users;

import com.telteno.fspms.db.DbOperations;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * Provides the salt source for user authentication.
 * The salt is part of password hash calculation.
 */
public final class CustomSaltSource {
    private final DbOperations dbOperations;

    public CustomSaltSource(DbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    /**
     * Salt is read per user by username; a user without a row makes queryForObject fail rather
     * than return null.
     */
    public Object getSalt(UserDetails user) {
        // Read the user's salt from the users table.
        return dbOperations.queryForObject(
            "SELECT salt FROM users WHERE username = ?",
            String.class, user.getUsername());
    }
}
