/*
 * Stores an AD-backed account in two steps: it finds the server row by address, creating the row
 * if none exists, then inserts an account row that links the user id, server id, object GUID and
 * type id.
 */
package com.telteno.fspms.users.userdata;

import com.telteno.common.db.JdbcUtils;
import com.telteno.fspms.api.users.AdAccount;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.db.DbOperations;

import org.springframework.jdbc.core.JdbcOperations;

public class AdAccountDataUpdater extends AccountDataUpdater {

    public AdAccountDataUpdater(final JdbcOperations jdbcOperations) {
        super(jdbcOperations);
    }

    @Override
    public void insertData(final User user) {
        // Callers must pass an AdAccount, since any other User fails here with ClassCastException.
        final AdAccount adAccount = (AdAccount)user;

        // The insert lambda runs only when the SELECT finds no row, and it needs the injected
        // jdbcOperations to also be a DbOperations, because the result of its insert is used as
        // the server id.
        final long serverId = JdbcUtils.<Long>queryForOptional(
                jdbcOperations,
                "SELECT id FROM active_directory_servers WHERE server_address = ?",
                Long.class,
                adAccount.getServerAddress()
        ).orElseGet(() -> ((DbOperations)jdbcOperations).insert(
                "INSERT INTO active_directory_servers (server_address) VALUES (?)",
                adAccount.getServerAddress()
        ));

        jdbcOperations.update(
                "INSERT INTO active_directory_accounts (user_id, server_id, object_guid, account_type) VALUES (?, ?, ?, ?)",
                adAccount.getId(),
                serverId,
                adAccount.getObjectGuid().getValue(),
                adAccount.getType().getId()
        );
    }

}
