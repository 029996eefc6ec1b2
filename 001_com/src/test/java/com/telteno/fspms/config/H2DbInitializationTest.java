/*
 * Starts the database part of the server twice against one temporary data path that holds no DB
 * config file, and checks the embedded database that results. A first start creates the database
 * at the latest version marked in the H2 upgrade script, with its seed rows, and a second start
 * keeps it. A database whose recorded version is set back to 56 is upgraded on the next start.
 * Each start is a separate context from DbTestContexts.startDb, closed by try-with-resources
 * before the next one opens, so the second context reads the database the first one left under
 * dataPath.
 */
package com.telteno.fspms.config;

import static com.telteno.fspms.config.DbTestContexts.latestH2Version;
import static com.telteno.fspms.config.DbTestContexts.startDb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.db.FspmsDbSchemaVersionState;

import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The embedded H2 database under dataPath, created and upgraded by H2DbConfig on start.
 */
class H2DbInitializationTest {

    private static final String SWUP_EXCLUSIONS_OID = "1.3.6.1.4.1.2213.59.1.20.20";
    private static final String SWUP_ENABLED_OID = "1.3.6.1.4.1.2213.59.1.10";

    /**
     * JUnit gives each test method its own fresh directory, so each test begins with no database
     * file.
     */
    @TempDir
    Path dataPath;

    @AfterEach
    void clearProperties() {
        // startDb sets dataPath as a JVM-wide system property and one test sets defaultCustomer,
        // so both are cleared to keep them out of later tests in the same JVM.
        System.clearProperty("dataPath");
        System.clearProperty("defaultCustomer");
    }

    @Test
    void firstStartCreatesTheLatestDatabaseWithItsRowsAndASecondStartKeepsIt() throws Exception {
        // Read when the database is created; the first start must store it as the
        // fspms.customer.number row.
        System.setProperty("defaultCustomer", "C-1234");
        final int latest = latestH2Version();
        final String installationId;
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            assertEquals(DbType.H2, context.getBean(DbType.class));
            // On a new database the initializer reports the latest version as the previous one,
            // because the database is created at that version rather than upgraded into it.
            assertEquals(latest, context.getBean(DbInitializer.class).getPreviousDbVersion());
            final JdbcTemplate pool = new JdbcTemplate(context.getBean(DataSource.class));
            assertEquals(latest, new FspmsDbSchemaVersionState(pool).getDbVersion());
            assertEquals("fspms", pool.queryForObject("SELECT username FROM users WHERE id = 0 AND domain_id = 1", String.class));
            assertEquals("C-1234", regData(pool, "fspms.customer.number"));
            // Kept so the second start can be shown to leave the installation id unchanged instead
            // of generating a new one.
            installationId = regData(pool, "fspms.installation.id");
            assertNotNull(installationId);
            assertEquals("0", regData(pool, "fspms.last.registration.time"));
            assertNotNull(pool.queryForObject("SELECT value FROM system_config WHERE name = 'fspms.db.created.withVersion'", String.class));
            // ORDER BY public sorts false before true, so exactly one private and one public
            // management key are expected for domain 1.
            assertEquals(List.of(false, true), pool.queryForList("SELECT public FROM management_keys WHERE domain_id = 1 ORDER BY public", Boolean.class));
        }
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            assertEquals(latest, context.getBean(DbInitializer.class).getPreviousDbVersion());
            final JdbcTemplate pool = new JdbcTemplate(context.getBean(DataSource.class));
            assertEquals(latest, new FspmsDbSchemaVersionState(pool).getDbVersion());
            assertEquals(installationId, regData(pool, "fspms.installation.id"));
            // The count covers all domains, so two keys means the second start added none.
            assertEquals(2, pool.queryForObject("SELECT COUNT(*) FROM management_keys", Integer.class));
        }
    }

    /**
     * The sections from version 56 on hold only steps, none of which changes a table, so a new
     * database recorded at version 56 is one at that version. It gets a software update exclusion
     * rule in the old form that the 60 to 61 steps rewrite (service pack dropped, vendor id
     * replaced by the vendor name).
     */
    @Test
    void anOlderDatabaseIsMigratedOnStart() throws Exception {
        // The rule is in the old form: the vendor is given as VENDOR_ID=7, which the vendor row
        // inserted below turns into a name, and the SP part is dropped by the 60 to 61 steps.
        final String oldRule = "PRODUCT=Reader;SP=SP2;VENDOR_ID=7";
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            final JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            // Recording version 56 on the fresh database makes the next start run every upgrade
            // section after 56.
            new FspmsDbSchemaVersionState(db).setDbVersion(56);
            db.update("INSERT INTO swup_software_vendors (id, name) VALUES (7, 'Adobe')");
            // MERGE with KEY (oid) inserts the OID only when no row has it yet, so this works
            // whether or not the new database already holds it.
            db.update("MERGE INTO oid_dictionary (oid) KEY (oid) VALUES (?)", SWUP_EXCLUSIONS_OID);
            // INSERT ... SELECT takes oid_id from the dictionary row. The row id is derived from
            // the rule text, so rewriting the rule must also change the row id.
            db.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) "
                            + "SELECT 1, id, 0, ?, ? FROM oid_dictionary WHERE oid = ?",
                    PolicyTableRow.getPolicyRowId(oldRule), JsonUtils.toJson(List.of("1", oldRule, "kept")), SWUP_EXCLUSIONS_OID);
        }
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            // The second start found version 56 and then raised it to the latest marker.
            assertEquals(56, context.getBean(DbInitializer.class).getPreviousDbVersion());
            final JdbcTemplate pool = new JdbcTemplate(context.getBean(DataSource.class));
            assertEquals(latestH2Version(), new FspmsDbSchemaVersionState(pool).getDbVersion());
            // After the upgrade, the SWUP_ENABLED_OID setting of domain 1 must hold 1.
            assertEquals("1", pool.queryForObject("SELECT s.value FROM policy_settings s JOIN oid_dictionary o ON o.id = s.oid_id "
                    + "WHERE s.domain_id = 1 AND o.oid = ?", String.class, SWUP_ENABLED_OID));
            final String newRule = "PRODUCT=Reader;VENDOR=Adobe";
            // Exactly one row must remain, with SP=SP2 dropped, VENDOR_ID=7 replaced by the name
            // of vendor 7, the row id recomputed from the new rule and the other two values kept;
            // || is string concatenation in H2.
            assertEquals(List.of(PolicyTableRow.getPolicyRowId(newRule) + " " + JsonUtils.toJson(List.of("1", newRule, "kept"))),
                    pool.queryForList("SELECT row_id || ' ' || row_values FROM policy_table_rows", String.class));
        }
    }

    /**
     * queryForObject expects exactly one row, so a missing or duplicated reg_data name fails the
     * test.
     */
    private static String regData(JdbcTemplate jdbc, String name) {
        return jdbc.queryForObject("SELECT value FROM reg_data WHERE name = ?", String.class, name);
    }
}
