/*
 * Reads the current user from the Spring Security context, falling back to the built-in FSPMS user
 * when no authentication is present.
 */
package com.telteno.fspms.auth;

import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.users.BuiltinUser;

import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AuthUtils {
    /**
     * Looks up the id by user name in the users table. Without authentication it returns the FSPMS
     * built-in user's id without querying.
     */
    public static Long getAuthenticatedUserId(DbOperations dbOperations) {
        String userName = getAuthenticatedUserName();
        if (userName != null) {
            return dbOperations.queryForObject("SELECT id FROM users WHERE username = ?",
                    new SingleColumnRowMapper<Long>(Long.class), userName);
        } else {
            return BuiltinUser.FSPMS.getUserId();
        }
    }

    /**
     * Returns null when the context holds no Authentication.
     */
    public static String getAuthenticatedUserName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null) {
            return authentication.getName();
        } else {
            return null;
        }
    }
}
