/*
 * Persists AD users the same way AdAccountDataUpdater persists accounts, and also records an
 * optional parent reference in parent_id. Insert gets or creates the server row and then writes
 * the account row. Update only rewrites parent_id, and cleanup passes the username to
 * UserRepository.doDeleteUser.
 */
package com.telteno.fspms.users.userdata;

import com.telteno.common.db.JdbcUtils;
import com.telteno.fspms.api.users.AdUser;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.users.UserRepository;

import org.springframework.jdbc.core.JdbcOperations;

public class AdUserDataUpdater extends AdAccountDataUpdater {

    private final UserRepository userRepository;

    public AdUserDataUpdater(final JdbcOperations jdbcOperations, final UserRepository userRepository) {
        super(jdbcOperations);
        this.userRepository = userRepository;
    }

    @Override
    public void insertData(final User user) {
        final AdUser adUser = (AdUser)user;

        final long serverId = JdbcUtils.<Long>queryForOptional(
                jdbcOperations,
                "SELECT id FROM active_directory_servers WHERE server_address = ?",
                Long.class,
                adUser.getServerAddress()
        ).orElseGet(() -> ((DbOperations)jdbcOperations).insert(
                "INSERT INTO active_directory_servers (server_address) VALUES (?)",
                adUser.getServerAddress()
        ));

        // Unlike the inherited insert, this one also fills parent_id, which is written as SQL NULL
        // when the user has no parent.
        jdbcOperations.update(
                "INSERT INTO active_directory_accounts (user_id, server_id, object_guid, account_type, parent_id) VALUES (?, ?, ?, ?, ?)",
                adUser.getId(),
                serverId,
                adUser.getObjectGuid().getValue(),
                adUser.getType().getId(),
                adUser.getParent() == null ? null : adUser.getParent().getId()
        );
    }

    @Override
    public void cleanupData(final User user) {
        // Deletion is done by the repository, keyed by username, rather than by deleting rows
        // here.
        userRepository.doDeleteUser(user.getUsername());
    }

    @Override
    public void updateData(final User user) {
        final AdUser adUser = (AdUser)user;
        // A null parent leaves the stored parent_id as it is; this method never clears it to NULL.
        if (adUser.getParent() != null) {
            jdbcOperations.update(
                    "UPDATE active_directory_accounts SET parent_id = ? WHERE user_id = ?",
                    adUser.getParent().getId(),
                    user.getId()
            );
        }
    }

}
