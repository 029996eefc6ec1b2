/*
 * Base class for account-type persistence steps: each subclass must write its own rows in
 * insertData, while cleanupData and updateData do nothing unless overridden, all through the
 * shared JdbcOperations.
 */
package com.telteno.fspms.users.userdata;

import com.telteno.fspms.api.users.User;

import org.springframework.jdbc.core.JdbcOperations;

public abstract class AccountDataUpdater {

    protected final JdbcOperations jdbcOperations;

    protected AccountDataUpdater(final JdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    public abstract void insertData(User user);

    public void cleanupData(final User user) {
    }

    public void updateData(final User user) {
    }

}
