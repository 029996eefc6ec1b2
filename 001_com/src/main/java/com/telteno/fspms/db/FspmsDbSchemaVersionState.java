/*
 * Stores and reads the schema version and patch set in either of two layouts. Every call first
 * checks information_schema for a pms_properties table. If that table exists, the version lives
 * there as the fspms.db.version row, and patches are rejected. If it does not exist, the call goes
 * to the system config storage of the superclass, built over the same JdbcOperations.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.versioning.SystemConfigDbSchemaVersionState;
import com.telteno.common.sysconf.DbSystemConfig;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.JdbcOperations;

public class FspmsDbSchemaVersionState extends SystemConfigDbSchemaVersionState {

    /**
     * The same JdbcOperations backs the DbSystemConfig handed to the superclass, so both layouts
     * are read through one connection source.
     */
    private final JdbcOperations jdbcOperations;

    public FspmsDbSchemaVersionState(JdbcOperations jdbcOperations) {
        super(new DbSystemConfig(jdbcOperations));
        this.jdbcOperations = jdbcOperations;
    }

    @Override
    public int getDbVersion() {
        if (!pmsPropertiesTableExists(jdbcOperations)) {
            return super.getDbVersion();
        }
        List<String> values = jdbcOperations.queryForList("SELECT value FROM pms_properties WHERE name='fspms.db.version'", String.class);
        // A pms_properties table without a version row reports version 0.
        if (values.size() == 0) {
            return 0;
        }
        int version = parseCurrentDbVersion(values.get(0));
        if (version == 2 && mibsProductOidIdColumnExists(jdbcOperations)) {
            //version 2 with the mibs.product_oid_id column present is treated as version 3
            return 3;
        }
        return version;
    }

    @Override
    public void setDbVersion(int version) {
        if (!pmsPropertiesTableExists(jdbcOperations)) {
            super.setDbVersion(version);
        } else {
            // Delete-then-insert keeps one version row without needing an upsert statement. For
            // example, setDbVersion(5) leaves a single row with the value "5".
            jdbcOperations.update("DELETE FROM pms_properties WHERE name = 'fspms.db.version'");
            jdbcOperations.update(
                    "INSERT INTO pms_properties (name, value) VALUES ('fspms.db.version', ?)",
                    Integer.toString(version)
            );
        }
    }


    @Override
    public void registerPatch(int patch) {
        if (!pmsPropertiesTableExists(jdbcOperations)) {
            super.registerPatch(patch);
        } else {
            // In the pms_properties layout, patch registration and removal always throw, and
            // getRegisteredPatches returns an empty set.
            throw new UnsupportedOperationException("Patches are supported since version 38 where pms_properties table was renamed to system_config");
        }
    }


    @Override
    public void unregisterPatch(int patch) {
        if (!pmsPropertiesTableExists(jdbcOperations)) {
            super.unregisterPatch(patch);
        } else {
            throw new UnsupportedOperationException("Patches are supported since version 38 where pms_properties table was renamed to system_config");
        }
    }

    @Override
    public Set<Integer> getRegisteredPatches() {
        if (!pmsPropertiesTableExists(jdbcOperations)) {
            return super.getRegisteredPatches();
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * LOWER makes the match independent of how the database stores identifier case, and any schema
     * holding such a table counts.
     */
    private boolean pmsPropertiesTableExists(JdbcOperations jdbcOperations) {
        return jdbcOperations.queryForObject(
                "SELECT COUNT(1) FROM information_schema.tables WHERE LOWER(table_name) = 'pms_properties'",
                Integer.class
        ) > 0;
    }

    private boolean mibsProductOidIdColumnExists(JdbcOperations jdbcOperations) {
        return jdbcOperations.queryForObject(
                "SELECT COUNT(1) FROM information_schema.columns "
                        + "WHERE LOWER (table_name) = 'mibs' AND LOWER (column_name) = 'product_oid_id'",
                Integer.class
        ) > 0;
    }

}
