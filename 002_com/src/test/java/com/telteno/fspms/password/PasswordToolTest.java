/*
 * Runs PasswordTool as main would, with input piped to standard in and standard out captured,
 * against a database under a temporary data directory, then checks the result through the server's
 * own login path. H2 tests first build the server schema with createServerDb, call run, and reopen
 * the database with serverDb to verify. The last three tests check exit code 1 and message text.
 * restore puts back the saved streams and clears the dataPath and customerId system properties
 * after each test.
 */
package com.telteno.fspms.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.telteno.common.console.ConsoleUiFactory;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.common.security.keys.ManagementKeysGeneratorImpl;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.db.H2FspmsDbInitializer;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.users.MigratingPasswordEncoder;
import com.telteno.fspms.users.UserRepository;
import com.telteno.fspms.users.conf.UserPreferenceRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;

/**
 * PasswordTool on the H2 database of the current server, whose login must accept the password it sets.
 */
class PasswordToolTest {

    /**
     * Each test gets an empty directory, so the checks that h2db does not exist prove the tool
     * created nothing.
     */
    @TempDir
    Path dataPath;

    /**
     * Never reset within a test, so later messages are appended and contains checks still find
     * them.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Saved when JUnit creates the instance, once per test method, so these are the streams from
     * before the test.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;

    @BeforeEach
    void captureOutput() {
        // Autoflush, so every println is in output before the assertions read it.
        System.setOut(new PrintStream(output, true));
    }

    @AfterEach
    void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
        System.clearProperty("dataPath");
        System.clearProperty("customerId");
    }

    @Test
    void createsThenResetsTheAdminPasswordThatTheServerLoginAccepts() {
        createServerDb();

        // installer mode: customer id, the password on the first line of the input
        assertEquals(0, run("first-pass\nignored\n", "C-1", dataPath.toString()));
        try (SingleConnectionDataSource db = serverDb()) {
            assertEquals("ROLE_ADMIN", new JdbcTemplate(db).queryForObject("SELECT authority FROM authorities WHERE username = 'admin'", String.class));
            // Returns normally only if the password matches; a wrong one throws
            // BadCredentialsException.
            serverLogin(db, "first-pass");
        }

        // Reset mode reads the password twice, and both lines must match.
        assertEquals(0, run("second-pass\nsecond-pass\n", "resetPassword", dataPath.toString()));
        assertTrue(output.toString().contains("Password has been successfully changed."));
        try (SingleConnectionDataSource db = serverDb()) {
            serverLogin(db, "second-pass");
            assertThrows(BadCredentialsException.class, () -> serverLogin(db, "first-pass"));
            // The reset updates the existing admin row and does not insert a second one.
            assertEquals(1, new JdbcTemplate(db).queryForObject("SELECT COUNT(*) FROM users WHERE username = 'admin'", Integer.class));
        }
    }

    /** Needs the MariaDB of src/test/resources/mysql/start-mariadb.sh, as MySqlDbInitializationTest. */
    @Test
    void onAMySqlInstallationSetsThePasswordInItsDatabase() throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
        } catch (IOException e) {
            // Without a database on the port the test is skipped, unless FSPMS_REQUIRE_MYSQL is
            // set; then it goes on and fails at the connection.
            assumeTrue(System.getenv("FSPMS_REQUIRE_MYSQL") != null, "no MySQL/MariaDB on 127.0.0.1:3306");
        }
        // This config in the data directory makes the tool use MySQL instead of the H2 files.
        Files.writeString(dataPath.resolve("fspms.db.config"), "active.db=test\ntest.type=MySQL\ntest.host=127.0.0.1\ntest.schema=fspms_test\n"
                + "test.user=fspms_test\ntest.password=fspms_test\ntest.init.user=fspms_test_init\ntest.init.password=fspms_test_init\n");

        assertEquals(0, run("mysql-pass\n", "C-1", dataPath.toString()));
        try (SingleConnectionDataSource db = SingleConnectionDataSource.Builder.singleConnectionDataSource().url("jdbc:mysql://127.0.0.1:3306/fspms_test")
                .username("fspms_test").password("fspms_test").driverClassName("org.mariadb.jdbc.Driver").build()) {
            serverLogin(db, "mysql-pass");
        }
        // The tool wrote only to MySQL and created no H2 database.
        assertFalse(Files.exists(dataPath.resolve("h2db")));
    }

    @Test
    void rejectsBadInputBeforeOpeningTheDatabase() {
        // The data path argument is missing.
        assertEquals(1, run("", "resetPassword"));
        assertTrue(output.toString().contains("wrong number of arguments"));

        // "short" has 5 characters, one below the minimum of 6.
        assertEquals(1, run("short\n", "resetPassword", dataPath.toString()));
        assertTrue(output.toString().contains("at least 6 characters"));

        assertEquals(1, run("secret-1\nsecret-2\n", "resetPassword", dataPath.toString()));
        assertTrue(output.toString().contains("do not match"));

        // None of the three rejected runs created the H2 directory.
        assertFalse(Files.exists(dataPath.resolve("h2db")));
    }

    @Test
    void aDatabaseInUseGivesTheStopTheServerMessage() throws Exception {
        createServerDb();
        // A running server holds the lock of the database file, as this does.
        try (FileChannel file = FileChannel.open(dataPath.resolve("h2db/fspms.mv.db"), StandardOpenOption.WRITE);
             FileLock lock = file.lock()) {
            // The lock is held only inside this try block, so the tool must fail while it is held.
            assertEquals(1, run("secret-1\nsecret-1\n", "resetPassword", dataPath.toString()));
        }
        // Checked after the lock is released; the message was captured during the run.
        assertTrue(output.toString().contains(" Policy Manager Server and try again"));
    }

    /** As main runs the tool, with the input piped to it. */
    private int run(String input, String... args) {
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Passes System.in, now the piped input, as the tool's input.
        return new PasswordTool().run(System.in, ConsoleUiFactory.getDefaultConsoleUi(), false, args);
    }

    /** The database as the server's H2DbConfig creates it. */
    private void createServerDb() {
        try (SingleConnectionDataSource db = serverDb()) {
            H2FspmsDbInitializer initializer = new H2FspmsDbInitializer(SystemTime.systemTime(), null, new ManagementKeysGeneratorImpl());
            initializer.setDataSource(db);
            // Builds the schema only if the database needs it, as the server does at startup.
            initializer.initializeDbIfNeeded();
        }
    }

    private SingleConnectionDataSource serverDb() {
        // Both creation and verification use this URL, so they open the same files under
        // dataPath/h2db that the tool works on.
        return SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url("jdbc:h2:" + dataPath + "/h2db/fspms;FILE_LOCK=FS;DB_CLOSE_ON_EXIT=FALSE")
                .driverClassName("org.h2.Driver")
                .build();
    }

    /** The password check of the server's login: its user repository and password encoder. */
    private static void serverLogin(SingleConnectionDataSource db, String password) {
        JdbcTemplate jdbc = new JdbcTemplate(db);
        MigratingPasswordEncoder encoder = new MigratingPasswordEncoder();
        DaoAuthenticationProvider login = new DaoAuthenticationProvider();
        login.setPasswordEncoder(encoder);
        // The encoder is shared with the repository so that hashing matches what the provider
        // checks.
        login.setUserDetailsService(new UserRepository(new SequenceRepository(jdbc), new UserPreferenceRepository(jdbc), jdbc, encoder));
        // Throws on a rejected login, so returning normally is the success check.
        login.authenticate(new UsernamePasswordAuthenticationToken("admin", password));
    }
}
