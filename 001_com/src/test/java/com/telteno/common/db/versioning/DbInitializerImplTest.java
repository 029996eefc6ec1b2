/*
 * Drives DbInitializerImpl against a fresh in-memory H2 database for each test instance. Two named
 * steps insert into a runs table, so the tests can count how often each step ran. Each start()
 * builds a new initializer over the same data source, as a restart would. atVersion1 rebuilds the
 * schema and records version 1, which makes the upgrade script's steps due. The assertions then
 * read the schema version and the registered patches back through the state object.
 */
package com.telteno.common.db.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.sysconf.DbSystemConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The rules the H2 and MySQL initializers rest on: which steps of the upgrade script run on which
 * database, and what a failure leaves behind.
 */
class DbInitializerImplTest {

    /**
     * The runs table records each step execution, so runs() can count them.
     */
    private static final String INIT_SCRIPT = "CREATE TABLE system_config (name VARCHAR(255) PRIMARY KEY, value VARCHAR);\n"
            + "CREATE TABLE runs (step VARCHAR(64));\n";
    /**
     * Markers for version 1, the upgradeTo2 step, patch 7, the patch7 step and version 2; the
     * tests show that a database at version 1 runs both steps.
     */
    private static final String UPGRADE_SCRIPT = "-- db version 1\n"
            + "-- @step upgradeTo2\n"
            + "-- db patch 7\n"
            + "-- @step patch7\n"
            + "-- db version 2\n";

    /**
     * A random database name keeps every test's data apart within the same JVM.
     */
    private final SingleConnectionDataSource dataSource = SingleConnectionDataSource.Builder.singleConnectionDataSource()
            .url("jdbc:h2:mem:" + UUID.randomUUID()).driverClassName("org.h2.Driver").build();
    private final JdbcTemplate db = new JdbcTemplate(dataSource);
    private final SystemConfigDbSchemaVersionState state = new SystemConfigDbSchemaVersionState(new DbSystemConfig(db));
    /**
     * Read by the upgradeTo2 step each time it runs, so a test can make the step fail and later
     * succeed.
     */
    private boolean failUpgrade;

    @AfterEach
    void close() {
        dataSource.close();
    }

    @Test
    void aStepNotYetRecordedRunsExactlyOnce() {
        start();
        start();
        assertEquals(Map.of(), runs(), "a new database counts every step as applied");
        assertEquals(2, state.getDbVersion());
        assertEquals(Set.of(7), state.getRegisteredPatches());

        // The first start from version 1 runs both steps and reports 1 as the previous version.
        // The second finds version 2 and runs nothing more.
        atVersion1();
        assertEquals(1, start().getPreviousDbVersion());
        assertEquals(2, start().getPreviousDbVersion());
        assertEquals(Map.of("upgradeTo2", 1L, "patch7", 1L), runs());
        assertEquals(Set.of(7), state.getRegisteredPatches());

        atVersion1();
        // Registering the patch by hand beforehand makes the initializer skip the patch7 step.
        state.registerPatch(7);
        start();
        assertEquals(Map.of("upgradeTo2", 1L), runs(), "a patch already registered is not applied again");
    }

    @Test
    void aFailingStepLeavesTheVersionUnchangedAndRunsAgainOnTheNextStart() {
        atVersion1();
        failUpgrade = true;
        assertThrows(IllegalStateException.class, this::start);
        assertEquals(1, state.getDbVersion());
        // The step's insert happened before its exception, so an empty runs table shows that it
        // was rolled back.
        assertEquals(Map.of(), runs(), "the failed step's own writes are rolled back");
        assertEquals(Set.of(), state.getRegisteredPatches());

        failUpgrade = false;
        start();
        assertEquals(2, state.getDbVersion());
        assertEquals(Map.of("upgradeTo2", 1L, "patch7", 1L), runs());
    }

    @Test
    void aDatabaseNewerThanTheScriptsIsRefusedAndLeftAsItIs() {
        atVersion1();
        // Version 3 is beyond the script's last version 2.
        state.setDbVersion(3);
        assertThrows(IllegalStateException.class, this::start);
        assertEquals(3, state.getDbVersion());
        assertEquals(Map.of(), runs());
    }

    /**
     * Builds a new initializer each time, so no state carries over between starts except what is
     * in the database.
     */
    private DbInitializerImpl start() {
        final DbInitializerImpl initializer = new DbInitializerImpl(DbType.H2);
        initializer.addInitScripts(script(INIT_SCRIPT));
        initializer.setUpgradeScript(script(UPGRADE_SCRIPT));
        initializer.addNamedStep("upgradeTo2", new AbstractJdbcRunnable() {
            @Override
            public void run(JdbcOperations jdbcOperations) {
                jdbcOperations.update("INSERT INTO runs VALUES ('upgradeTo2')");
                if (failUpgrade) {
                    throw new IllegalStateException("step failed");
                }
            }
        });
        initializer.addNamedStep("patch7", new AbstractJdbcRunnable() {
            @Override
            public void run(JdbcOperations jdbcOperations) {
                jdbcOperations.update("INSERT INTO runs VALUES ('patch7')");
            }
        });
        initializer.setDataSource(dataSource);
        initializer.initializeDbIfNeeded();
        return initializer;
    }

    /**
     * An existing database recorded at version 1, without patches.
     */
    private void atVersion1() {
        // H2's DROP ALL OBJECTS removes every table, including system_config, before the schema is
        // created again.
        db.execute("DROP ALL OBJECTS");
        db.execute(INIT_SCRIPT);
        // No patches are registered, so patch 7 counts as not applied.
        state.setDbVersion(1);
    }

    /**
     * Maps each step name to the number of times it ran; a step that never ran is absent rather
     * than 0.
     */
    private Map<String, Long> runs() {
        final Map<String, Long> runs = new java.util.HashMap<>();
        db.query("SELECT step, COUNT(*) FROM runs GROUP BY step", rs -> {
            runs.put(rs.getString(1), rs.getLong(2));
        });
        return runs;
    }

    private static ByteArrayResource script(String text) {
        return new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8));
    }
}
