package com.telteno.fspms.db;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.commons.java.util.version.FscVersion;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Records which server version created (or first upgraded) the database and when, as the
 * properties fspms.db.created.withVersion and fspms.db.created.on (epoch milliseconds). Properties
 * already present are kept. Old schemas keep their properties in pms_properties, which later
 * versions rename to system_config, so the step writes to whichever of the two exists.
 */
public class SetPmsVersion extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        // Looked up once, so both properties land in the same table.
        String table = propertiesTable(jdbcOperations);
        // Each property is written only when absent, so a rerun keeps the version and time first
        // recorded.
        insertIfMissing(jdbcOperations, table, "fspms.db.created.withVersion",
                FscVersion.versionOf(SetPmsVersion.class).toString());
        // Stored as decimal text, like every other property value.
        insertIfMissing(jdbcOperations, table, "fspms.db.created.on", Long.toString(System.currentTimeMillis()));
    }

    private static String propertiesTable(JdbcOperations jdbcOperations) {
        Integer count = jdbcOperations.queryForObject(
                "SELECT COUNT(1) FROM information_schema.tables WHERE LOWER(table_name) = 'pms_properties'",
                Integer.class);
        // A null or zero count means there is no pms_properties table, so system_config is used.
        return count != null && count > 0 ? "pms_properties" : "system_config";
    }

    private static void insertIfMissing(JdbcOperations jdbcOperations, String table, String name, String value) {
        Integer count = jdbcOperations.queryForObject("SELECT COUNT(1) FROM " + table + " WHERE name = ?", Integer.class, name);
        if (count == null || count == 0) {
            jdbcOperations.update("INSERT INTO " + table + " (name, value) VALUES (?, ?)", name, value);
        }
    }
}
