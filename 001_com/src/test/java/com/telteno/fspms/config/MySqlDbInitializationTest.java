package com.telteno.fspms.config;

import static com.telteno.fspms.config.DbTestContexts.latestVersion;
import static com.telteno.fspms.config.DbTestContexts.startDb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.telteno.common.db.init.DbType;
import com.telteno.common.db.init.versioning.DbInitializer;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.db.FspmsDbSchemaVersionState;
import com.telteno.fspms.db.MySqlFspmsDbInitializer;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * MySQL/MariaDB picked by ${dataPath}/fspms.db.config and created or upgraded by MySqlDbConfig on
 * start. Needs the server that src/test/resources/mysql/start-mariadb.sh starts on 127.0.0.1:3306;
 * skipped without it unless FSPMS_REQUIRE_MYSQL is set (as in CI).
 */
class MySqlDbInitializationTest {

    /**
     * The URL names no schema, because the admin connection must be able to drop and create
     * SCHEMA.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String SCHEMA = "fspms_test";
    private static final String SWUP_EXCLUSIONS_OID = "1.3.6.1.4.1.2213.59.1.20.20";
    private static final String SWUP_ENABLED_OID = "1.3.6.1.4.1.2213.59.1.10";

    /**
     * A fresh directory for each test, which emptyDatabaseAndSelectIt fills with the DB config
     * file.
     */
    @TempDir
    Path dataPath;

    @BeforeAll
    static void requireServer() {
        // A TCP connect with a one-second timeout decides whether a server listens; a refused or
        // timed-out connect counts as no server.
        boolean listening;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
            listening = true;
        } catch (IOException e) {
            listening = false;
        }
        // Without FSPMS_REQUIRE_MYSQL, a missing server marks the whole class as skipped. With it
        // set, the tests run anyway and fail on their first connection.
        if (System.getenv("FSPMS_REQUIRE_MYSQL") == null) {
            assumeTrue(listening, "no MySQL/MariaDB on 127.0.0.1:3306");
        }
    }

    @BeforeEach
    void emptyDatabaseAndSelectIt() throws IOException {
        // The drop and the create share one admin connection; the create's update count is
        // returned only because asAdmin needs a result.
        asAdmin(db -> {
            db.update("DROP DATABASE IF EXISTS " + SCHEMA);
            return db.update("CREATE DATABASE " + SCHEMA);
        });
        // active.db picks the test profile, whose keys give host, port, schema and two accounts.
        // The first test checks that the server's pool is logged in as test.user, while
        // test.init.user is a separate account also given to the server.
        Files.writeString(dataPath.resolve("fspms.db.config"), String.join("\n",
                "active.db=test",
                "test.type=MySQL",
                "test.host=127.0.0.1",
                "test.port=3306",
                "test.schema=" + SCHEMA,
                "test.user=fspms_test",
                "test.password=fspms_test",
                "test.init.user=fspms_test_init",
                "test.init.password=fspms_test_init"));
    }

    @AfterEach
    void clearProperties() {
        // Both properties are JVM-wide, so they are cleared after each test to keep one test's
        // values out of the next.
        System.clearProperty("dataPath");
        System.clearProperty("defaultCustomer");
    }

    @Test
    void firstStartCreatesTheLatestDatabaseWithItsRowsAndASecondStartKeepsIt() throws Exception {
        System.setProperty("defaultCustomer", "C-1234");
        // The expected version is read from the MySQL upgrade script, not from the H2 one.
        final int latest = latestVersion(MySqlFspmsDbInitializer.MIGRATION_SCRIPT);
        final String installationId;
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            assertEquals(DbType.MYSQL, context.getBean(DbType.class));
            assertEquals(latest, context.getBean(DbInitializer.class).getPreviousDbVersion());
            final JdbcTemplate pool = new JdbcTemplate(context.getBean(DataSource.class));
            // CURRENT_USER() returns user@host, so the prefix shows that the pool uses the
            // test.user account from the config file.
            assertTrue(pool.queryForObject("SELECT CURRENT_USER()", String.class).startsWith("fspms_test@"));
            assertEquals(latest, new FspmsDbSchemaVersionState(pool).getDbVersion());
            assertEquals("fspms", pool.queryForObject("SELECT username FROM users WHERE id = 0 AND domain_id = 1", String.class));
            assertEquals("C-1234", regData(pool, "fspms.customer.number"));
            installationId = regData(pool, "fspms.installation.id");
            assertNotNull(installationId);
            assertEquals("0", regData(pool, "fspms.last.registration.time"));
            assertNotNull(pool.queryForObject("SELECT value FROM system_config WHERE name = 'fspms.db.created.withVersion'", String.class));
            // Because false sorts before true, exactly one private and one public management key
            // must exist for domain 1.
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
     * As on H2: the sections from version 56 on change no table, so a new database recorded at 56
     * is one at that version, with a software update exclusion rule in the form the 60 to 61 steps
     * rewrite.
     */
    @Test
    void anOlderDatabaseIsMigratedOnStart() throws Exception {
        final String oldRule = "PRODUCT=Reader;SP=SP2;VENDOR_ID=7";
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            final JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
            // Recording version 56 makes the next start run every upgrade section after it.
            new FspmsDbSchemaVersionState(db).setDbVersion(56);
            db.update("INSERT INTO swup_software_vendors (id, name) VALUES (7, 'Adobe')");
            // INSERT IGNORE adds the OID only if it is missing; it plays the part that MERGE plays
            // on H2.
            db.update("INSERT IGNORE INTO oid_dictionary (oid) VALUES (?)", SWUP_EXCLUSIONS_OID);
            db.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) "
                            + "SELECT 1, id, 0, ?, ? FROM oid_dictionary WHERE oid = ?",
                    PolicyTableRow.getPolicyRowId(oldRule), JsonUtils.toJson(List.of("1", oldRule, "kept")), SWUP_EXCLUSIONS_OID);
        }
        try (AnnotationConfigApplicationContext context = startDb(dataPath)) {
            // The second start saw 56, then upgraded the schema to the latest marker of the MySQL
            // script.
            assertEquals(56, context.getBean(DbInitializer.class).getPreviousDbVersion());
            final JdbcTemplate pool = new JdbcTemplate(context.getBean(DataSource.class));
            assertEquals(latestVersion(MySqlFspmsDbInitializer.MIGRATION_SCRIPT), new FspmsDbSchemaVersionState(pool).getDbVersion());
            assertEquals("1", pool.queryForObject("SELECT s.value FROM policy_settings s JOIN oid_dictionary o ON o.id = s.oid_id "
                    + "WHERE s.domain_id = 1 AND o.oid = ?", String.class, SWUP_ENABLED_OID));
            final String newRule = "PRODUCT=Reader;VENDOR=Adobe";
            // CONCAT joins id and values as || does on H2. The single row must carry the rewritten
            // rule and its recomputed id.
            assertEquals(List.of(PolicyTableRow.getPolicyRowId(newRule) + " " + JsonUtils.toJson(List.of("1", newRule, "kept"))),
                    pool.queryForList("SELECT CONCAT(row_id, ' ', row_values) FROM policy_table_rows", String.class));
        }
    }

    /**
     * PolicyManagerServer exits with code 3 when a ServerMisconfigurationException is in the
     * causal chain of the start failure.
     */
    @Test
    void aMaxAllowedPacketBelow20MegabytesStopsTheStartBeforeTheSchemaIsCreated() {
        // Read first so that the finally block can put the server back whatever happens in the
        // test.
        final long original = asAdmin(db -> db.queryForObject("SELECT @@global.max_allowed_packet", Long.class));
        try {
            // The value is set 1024 bytes under the minimum MySqlDbConfig accepts. A global change
            // applies to connections opened afterwards, so the pool of the next start sees it.
            asAdmin(db -> db.update("SET GLOBAL max_allowed_packet = " + (MySqlDbConfig.MAX_ALLOWED_PACKET_MIN_VALUE - 1024)));
            final Exception e = assertThrows(Exception.class, () -> startDb(dataPath));
            // Guava's getCausalChain lists e and all of its causes, so the misconfiguration may be
            // wrapped in any number of Spring exceptions.
            assertTrue(Throwables.getCausalChain(e).stream().anyMatch(ServerMisconfigurationException.class::isInstance), e::toString);
            // An empty information_schema count for SCHEMA proves that the check stopped the start
            // before any table was created.
            assertEquals(0, (int) asAdmin(db -> db.queryForObject(
                    "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?", Integer.class, SCHEMA)));
            // At exactly the minimum the start succeeds, so the limit is inclusive:
            // MAX_ALLOWED_PACKET_MIN_VALUE passes and 1024 bytes less fails.
            asAdmin(db -> db.update("SET GLOBAL max_allowed_packet = " + MySqlDbConfig.MAX_ALLOWED_PACKET_MIN_VALUE));
            startDb(dataPath).close();
        } finally {
            // The global value is restored even when an assertion above fails, so other tests and
            // later runs get the server as it was.
            asAdmin(db -> db.update("SET GLOBAL max_allowed_packet = " + original));
        }
    }

    /**
     * Each call opens one connection as fspms_test_admin and destroys it in finally, even if the
     * work throws. The true flag suppresses close calls, so JdbcTemplate cannot close the
     * connection between statements.
     */
    private static <T> T asAdmin(Function<JdbcTemplate, T> work) {
        final SingleConnectionDataSource ds = new SingleConnectionDataSource(URL, "fspms_test_admin", "fspms_test_admin", true);
        try {
            return work.apply(new JdbcTemplate(ds));
        } finally {
            ds.destroy();
        }
    }

    /**
     * queryForObject expects exactly one row, so a missing or duplicated name fails the test.
     */
    private static String regData(JdbcTemplate jdbc, String name) {
        return jdbc.queryForObject("SELECT value FROM reg_data WHERE name = ?", String.class, name);
    }
}
