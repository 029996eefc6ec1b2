package com.telteno.fspms.users;

import com.telteno.common.lang.LongUtils;

/**
 * Identifiers for server users that have built-in accounts.
 */
public enum BuiltinUser {

    /**
     * Security Manager user account, used internally to perform operations.
     */
    FSPMS(0, "fspms");

    /**
     * The user id value for the row in the user database.
     */
    private final Long userId;

    private final String userName;

    /**
     * Stored boxed so callers can pass it straight as a query parameter.
     */
    private BuiltinUser(long userId, String userName) {
        this.userId = LongUtils.asLong(userId);
        this.userName = userName;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
