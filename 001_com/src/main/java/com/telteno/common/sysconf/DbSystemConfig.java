/*
 * Reads and writes settings in the system_config table through Spring JdbcOperations, with one row
 * per name.
 */
package com.telteno.common.sysconf;

import java.util.List;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * System configuration kept in the system_config (name, value) table.
 */
public class DbSystemConfig implements SystemConfig {

    private final JdbcOperations jdbcOperations;

    public DbSystemConfig(JdbcOperations jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    @Override
    public String getSetting(Setting setting) {
        final List<String> values = jdbcOperations.queryForList(
                "SELECT value FROM system_config WHERE name=?", String.class, setting.getSettingName());
        // When several rows share a name, the first one returned is used; when none match, the
        // result is null, meaning the setting is not set.
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public void setSetting(Setting setting, String value) {
        final String name = setting.getSettingName();
        // A null value deletes the row, following the SystemConfig rule that null means unset.
        if (value == null) {
            jdbcOperations.update("DELETE FROM system_config WHERE name=?", name);
        } else if (jdbcOperations.update("UPDATE system_config SET value=? WHERE name=?", value, name) == 0) {
            jdbcOperations.update("INSERT INTO system_config (name, value) VALUES (?, ?)", name, value);
        }
    }
}
