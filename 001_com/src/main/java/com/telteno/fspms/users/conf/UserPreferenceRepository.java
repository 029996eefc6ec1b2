/*
 * Stores per-user preferences as name/value rows in user_preferences, layered over defaults
 * derived from HostIssuesIndicatorType. Reads start from a copy of the defaults and overwrite it
 * with stored rows. Writes first try an update per entry and then insert the entries that matched
 * no row. Propagation.MANDATORY makes Spring throw if a method is called outside an existing
 * transaction, and UserPreferencesServiceImpl supplies one.
 */
package com.telteno.fspms.users.conf;

import com.telteno.common.db.handler.KeyValueRowCallbackHandler;
import com.telteno.fspms.api.monitoring.HostIssuesIndicatorType;
import com.telteno.fspms.api.users.User;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class UserPreferenceRepository {
    /**
     * Holds two entries per indicator type. For a type with key "disk" they would be
     * "disk.severity", holding the default severity's enum name, and "disk.enabled", holding
     * "true".
     */
    static final Map<String, String> DEFAULT_SETTINGS = new HashMap<>();
    private final JdbcOperations jdbcOperations;

    static {
        for (HostIssuesIndicatorType indicatorType : HostIssuesIndicatorType.values()) {
            DEFAULT_SETTINGS.put(indicatorType.getKey() + ".severity",
                    String.valueOf(indicatorType.getDefaultSeverity().name()));
            DEFAULT_SETTINGS.put(indicatorType.getKey() + ".enabled", "true");
        }
    }

    public UserPreferenceRepository(JdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    public Map<String, String> getSettingsFor(User user) {
        // Copying keeps DEFAULT_SETTINGS unchanged, and stored rows overwrite defaults that share
        // their name.
        final Map<String, String> settingsMap = new HashMap<>(DEFAULT_SETTINGS);
        final KeyValueRowCallbackHandler<String, String> rowCallbackHandler = new KeyValueRowCallbackHandler<>(
                String.class, String.class, settingsMap);

        // The handler puts each row's name and value into settingsMap.
        jdbcOperations.query("SELECT name, value FROM user_preferences WHERE user_id = ?",
                new Object[] { user.getId() }, rowCallbackHandler);

        return settingsMap;
    }

    public void updateSettingsFor(final User user, final Map<String, String> settingsMap) {
        // The array fixes the entry order, so batch index i refers to the same entry in the setter
        // and in the update counts below.
        final Map.Entry<String, String>[] entries = settingsMap.entrySet().toArray(new Map.Entry[0]);
        final int[] updates = jdbcOperations.batchUpdate(
                "UPDATE user_preferences SET value = ? WHERE name = ? AND user_id = ?",
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        final Map.Entry e = entries[i];
                        ps.setObject(1, e.getValue());
                        ps.setObject(2, e.getKey());
                        ps.setObject(3, user.getId());
                    }

                    @Override
                    public int getBatchSize() {
                        return entries.length;
                    }
                });
        // settings without an existing row are inserted instead
        final List<Map.Entry> notExists = new ArrayList<>();
        // A count of 0 means no row matched that name for this user. For example, counts [1, 0, 1]
        // insert only the second entry. Statement.SUCCESS_NO_INFO (-2) is not 0, so such entries
        // count as updated.
        for (int i = 0; i < updates.length; i++) {
            if (updates[i] == 0) {
                notExists.add(entries[i]);
            }
        }
        // The insert batch runs only when at least one entry had no row.
        if (notExists.size() > 0) {
            jdbcOperations.batchUpdate("INSERT INTO user_preferences(name, value, user_id) VALUES (?,?,?)",
                    new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException {
                            final Map.Entry e = notExists.get(i);
                            // The parameters follow this statement's (name, value, user_id) column
                            // order, which differs from the order in the update and the default
                            // insert.
                            ps.setObject(1, e.getKey());
                            ps.setObject(2, e.getValue());
                            ps.setObject(3, user.getId());
                        }

                        @Override
                        public int getBatchSize() {
                            return notExists.size();
                        }
                    });
        }
    }

    public void insertDefaultPreferencesFor(final User user) {
        // Inserts one row per default setting without checking for existing rows.
        final Map.Entry<String, String>[] entries = DEFAULT_SETTINGS.entrySet().toArray(new Map.Entry[0]);
        jdbcOperations.batchUpdate("INSERT INTO user_preferences (value, name, user_id) VALUES (?,?,?)",
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        final Map.Entry e = entries[i];
                        ps.setObject(1, e.getValue());
                        ps.setObject(2, e.getKey());
                        ps.setObject(3, user.getId());
                    }

                    @Override
                    public int getBatchSize() {
                        return entries.length;
                    }
                });
    }
}
