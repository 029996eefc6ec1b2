/*
 * Runs CommdirMigrator end to end in a child JVM, then inspects the H2 database it leaves behind
 * over JDBC. Apart from the usage test, every test first calls newInstallationAndCommdir, which
 * fills the per-test data, commdir and keys folders that paths() resolves under the temporary
 * directory. runMigrator feeds the console wizard's answers on stdin and returns the running
 * process. query opens a single connection around each batch of assertions and closes it
 * afterwards. restore() puts back System.in, which the in-process installer step replaces, and
 * clears two system properties so they cannot leak into later tests in this JVM.
 */
package com.telteno.fspms.migrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import NortaZo.TelteNo.Administrator.domain.Host;
import NortaZo.TelteNo.Administrator.domain.ProductProperties;
import NortaZo.TelteNo.Administrator.domain.SuperDomain;
import NortaZo.TelteNo.Administrator.state.ProgramState;
import NortaZo.TelteNo.policy.impl.ExtendedVar;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;
import NortaZo.TelteNo.policy.impl.SnmpVarTypes;
import NortaZo.util.SimpleHashtable;

import com.telteno.common.console.ConsoleUiFactory;
import com.telteno.common.db.init.SingleConnectionDataSource;
import com.telteno.fspms.password.PasswordTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * CommdirMigrator run as a user runs it, on a small communication directory of the old console, into the data
 * directory of a new installation.
 */
class CommdirMigratorTest {

    /**
     * The one policy setting written for the Sales domain; the first test reads it back from
     * policy_settings and policy_restrictions by this oid.
     */
    private static final String POLLING_INTERVAL_OID = "1.3.6.1.4.1.2213.11.1.14.4.2.2";
    /**
     * Old console ids, kept as the ids in domain_tree after migration; on disk they appear in base
     * 36, so 1000 is "rs", 1001 "rt" and 1002 "ru".
     */
    private static final long ROOT_ID = 1000;
    private static final long SALES_ID = 1001;
    private static final long HOST_ID = 1002;

    /**
     * Read before and after the migration and compared, which shows the administrator's stored
     * password survives unchanged.
     */
    private static final String ADMIN_PASSWORD = "SELECT password FROM user_passwords JOIN users ON users.id = user_id WHERE username = 'admin'";

    @TempDir
    Path temp;
    private Path data;
    private Path commdir;
    private Path keyDir;
    /**
     * Kept so restore() can undo the System.setIn done by newInstallationAndCommdir.
     */
    private final InputStream stdin = System.in;

    /**
     * TempDir is new for each test, so the three sibling folders are resolved again every time.
     */
    @BeforeEach
    void paths() {
        data = temp.resolve("data");
        commdir = temp.resolve("commdir");
        keyDir = temp.resolve("keys");
    }

    @AfterEach
    void restore() {
        System.setIn(stdin);
        System.clearProperty("dataPath");
        System.clearProperty("customerId");
    }

    @Test
    void migratesTheDomainTreePoliciesAndKeysAndKeepsTheAdministrator() throws Exception {
        KeyPair keys = newInstallationAndCommdir();
        String adminPassword = query(jdbc -> jdbc.queryForObject(ADMIN_PASSWORD, String.class));

        // the console wizard confirms the commdir and key directories and asks for the passphrase
        Process migrator = runMigrator("\n\nkey-passphrase\n", data.toString(), commdir.toString(), keyDir.toString());
        // The whole output is read before waitFor, so a full pipe cannot block the child; stderr
        // is merged into it by runMigrator.
        String output = new String(migrator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(migrator.waitFor(5, TimeUnit.MINUTES));
        // Passing the output as the message shows the migrator's log when the exit code is wrong.
        assertEquals(0, migrator.exitValue(), output);

        // The backup lives next to the data directory, as temp/data-backups, not inside it.
        assertTrue(Files.isDirectory(temp.resolve("data-backups")), "backup of the old database");
        query(jdbc -> {
            // id <- parent id
            // the host of the valid autoreg file waits among the new hosts (no parent), the broken file is skipped
            assertEquals(List.of(ROOT_ID + "<-", SALES_ID + "<-" + ROOT_ID, HOST_ID + "<-" + ROOT_ID, (HOST_ID + 1) + "<-"),
                    jdbc.queryForList("SELECT CONCAT(id, '<-', parent_id) FROM domain_tree ORDER BY id", String.class));
            // The fourth domain, id 1003, comes from hosts/1.hrg; its wins name WS-2 is stored
            // lower-cased.
            assertEquals("ws-2", jdbc.queryForObject("SELECT host_identity FROM domain_tree WHERE id = ?", String.class, HOST_ID + 1));
            assertEquals("Sales", jdbc.queryForObject("SELECT name FROM domain_tree WHERE id = ?", String.class, SALES_ID));
            // The Host object's winsName "WS-1" likewise ends up as "ws-1".
            assertEquals("ws-1", jdbc.queryForObject("SELECT host_identity FROM domain_tree WHERE id = ?", String.class, HOST_ID));
            // The TIME_TICKS value "120000" is stored as text, and PolicyRestriction(true) becomes
            // final = TRUE below.
            assertEquals("120000", jdbc.queryForObject("SELECT value FROM policy_settings JOIN oid_dictionary ON oid_dictionary.id = oid_id "
                    + "WHERE domain_id = ? AND oid = ? AND user_id = 0", String.class, SALES_ID, POLLING_INTERVAL_OID));
            assertEquals(Boolean.TRUE, jdbc.queryForObject("SELECT final FROM policy_restrictions JOIN oid_dictionary ON oid_dictionary.id = oid_id "
                    + "WHERE domain_id = ? AND oid = ? AND user_id = 0", Boolean.class, SALES_ID, POLLING_INTERVAL_OID));
            // The public key comes from admin.pub and is compared byte for byte with the pair
            // written by writeKeyPair.
            assertArrayEquals(keys.getPublic().getEncoded(), jdbc.queryForObject(
                    "SELECT key_bytes FROM management_keys WHERE domain_id = ? AND public = TRUE", byte[].class, ROOT_ID));
            // kept from the installation's database, now in the migrated root domain
            assertEquals(ROOT_ID, jdbc.queryForObject("SELECT domain_id FROM users WHERE username = 'admin'", Long.class));
            assertEquals(adminPassword, jdbc.queryForObject(ADMIN_PASSWORD, String.class));
            // "C-42" was given to PasswordTool when the installation was created, so the
            // registration data is not overwritten.
            assertEquals("C-42", jdbc.queryForObject("SELECT value FROM reg_data WHERE name = 'fspms.customer.number'", String.class));
            // the host's scanning report, its alert (linked to the migrated report) and its unknown applications
            Long reportId = jdbc.queryForObject("SELECT id FROM reports WHERE domain_id = ? AND description = 'Scan of C:'", Long.class, HOST_ID);
            // The .trp file gives Time=1700000000 in seconds, while the alert row holds
            // 1700000000000 in milliseconds; ReportFile=7.htm is what ties the alert to the report
            // row.
            assertEquals(reportId, jdbc.queryForObject("SELECT report_id FROM alerts WHERE domain_id = ? AND time = 1700000000000", Long.class, HOST_ID));
            assertEquals(List.of("tool.exe"), jdbc.queryForList("SELECT exe_name FROM application_dictionary "
                    + "JOIN applications ON application_id = application_dictionary.id WHERE domain_id = ?", String.class, HOST_ID));
            // the import rule, checked against the shipped DTD
            assertEquals("2213.11.6=WS-*->" + SALES_ID, jdbc.queryForObject("SELECT CONCAT(property_id, '=', value, '->', domain_id) "
                    + "FROM import_rules JOIN import_rule_patterns ON rule_id = import_rules.id", String.class));
            return null;
        });
    }

    @Test
    void aFailedMigrationRestoresTheDatabaseFromTheBackup() throws Exception {
        // Builds a complete installation, so that deleting state.ser afterwards is the only thing
        // that makes the migration fail.
        newInstallationAndCommdir();
        // a domain tree without the file that names its root
        Files.delete(commdir.resolve(CommDirData.FSA_DOMAINS_TREE_DIR).resolve("state.ser"));

        Process migrator = runMigrator("\n\nkey-passphrase\n", data.toString(), commdir.toString(), keyDir.toString());
        String output = new String(migrator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(migrator.waitFor(5, TimeUnit.MINUTES));
        assertEquals(1, migrator.exitValue(), output);

        // The message only shows up when the migrator's restore path has run to its end.
        assertTrue(output.contains("The restoring process has been completed"), output);
        query(jdbc -> {
            // Only domain 1, the fresh installation's own root, is left, so none of the migrated
            // domains 1000 to 1003 survived the restore.
            assertEquals(List.of(1L), jdbc.queryForList("SELECT id FROM domain_tree", Long.class));
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM users WHERE username = 'admin'", Integer.class));
            return null;
        });
    }

    @Test
    void aDatabaseFileThatCannotBeDeletedStartsTheRestoreFromTheBackup() throws Exception {
        newInstallationAndCommdir();
        // a folder of the database whose file can't be deleted: read-only, and for root immutable
        Path folder = Files.createDirectories(data.resolve("h2db").resolve("temp"));
        Files.writeString(folder.resolve("in-use"), "");
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("r-xr-xr-x"));
        // The && short-circuits, so chattr is only tried when the permissions alone did not stop
        // writes, as for root; immutable records whether it has to be undone.
        boolean immutable = Files.isWritable(folder) && new ProcessBuilder("chattr", "+i", folder.toString()).start().waitFor() == 0;
        try {
            // Where neither step helps, the test is skipped rather than passed, since the delete
            // would succeed.
            assumeFalse(Files.isWritable(folder), "no folder that this user cannot write");

            Process migrator = runMigrator("\n\nkey-passphrase\n", data.toString(), commdir.toString(), keyDir.toString());
            String output = new String(migrator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(migrator.waitFor(5, TimeUnit.MINUTES));
            assertEquals(1, migrator.exitValue(), output);

            // the backup copy was made before the delete failed
            assertTrue(output.contains("Start the restoring process from '" + temp.resolve("data-backups")), output);
        } finally {
            // Restoring write access in finally lets TempDir cleanup remove the folder even when
            // an assertion fails.
            if (immutable) {
                new ProcessBuilder("chattr", "-i", folder.toString()).start().waitFor();
            }
            Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }

    @Test
    void withoutArgumentsPrintsTheUsageAndFails() throws Exception {
        // No arguments and empty stdin, so the migrator has to stop at argument checking.
        Process migrator = runMigrator("");
        String output = new String(migrator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(migrator.waitFor(1, TimeUnit.MINUTES));
        assertEquals(1, migrator.exitValue());
        assertTrue(output.contains("Usage: CommdirMigrator <data directory>"), output);
    }

    /**
     * A new installation, whose installer sets the administrator's password (which creates the database), and the
     * old console's communication directory and key pair.
     */
    private KeyPair newInstallationAndCommdir() throws Exception {
        // PasswordTool reads the administrator's password from System.in, so the stream is swapped
        // before the call.
        System.setIn(new ByteArrayInputStream("admin-pass\n".getBytes(StandardCharsets.UTF_8)));
        // Creates the H2 database under data with customer number "C-42"; 0 means the installer
        // succeeded.
        assertEquals(0, new PasswordTool().run(System.in, ConsoleUiFactory.getDefaultConsoleUi(), false, "C-42", data.toString()));
        writeCommdir(commdir);
        return writeKeyPair(keyDir, "key-passphrase");
    }

    /**
     * Each call opens and closes its own connection, so the database is not held open while the
     * child JVM works on it.
     */
    private <T> T query(Function<JdbcTemplate, T> queries) {
        // IFEXISTS=TRUE makes a wrong path fail instead of quietly creating an empty database.
        try (SingleConnectionDataSource db = SingleConnectionDataSource.Builder.singleConnectionDataSource()
                .url("jdbc:h2:" + data + "/h2db/fspms;IFEXISTS=TRUE").driverClassName("org.h2.Driver").build()) {
            return queries.apply(new JdbcTemplate(db));
        }
    }

    /** The migrator ends with System.exit, so it runs in a JVM of its own, with this test's class path. */
    private Process runMigrator(String input, String... args) throws IOException {
        // The child uses the running JVM's java binary and class path, so it sees exactly the
        // classes this test was compiled against.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                CommdirMigrator.class.getName()));
        command.addAll(List.of(args));
        // The working directory is temp, where the data, commdir, keys and backup folders live.
        Process process = new ProcessBuilder(command).directory(temp.toFile()).redirectErrorStream(true).start();
        // Closing stdin after writing the answers gives the wizard end of input once they run out.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return process;
    }

    /**
     * The old console's layout: fsa/domains/0/state.ser names the root domain, each domain is a directory named by
     * its base-36 id holding domain.ser and its policy files (*.&lt;policy data id&gt;.policy.ser).
     */
    private static void writeCommdir(Path commdir) throws IOException {
        Files.createDirectories(commdir);
        // Created empty; nothing in the test depends on its contents.
        Files.writeString(commdir.resolve("commdir.cfg"), "");
        Path tree = commdir.resolve(CommDirData.FSA_DOMAINS_TREE_DIR);

        ProgramState state = new ProgramState();
        state.minimumFSAVersion = new int[]{5, 0, 0};
        state.rootDomainID = ROOT_ID;
        // The root id is the one named in state.ser, which the failing-migration test deletes.
        writeObject(tree.resolve("state.ser"), state);

        Path root = tree.resolve(id(ROOT_ID));
        SuperDomain rootDomain = new SuperDomain("Root", ROOT_ID);
        // Children are listed by base-36 id, matching their folder names "rt" and "ru" under the
        // root's folder.
        rootDomain.childIDs = new String[]{id(SALES_ID), id(HOST_ID)};
        writeObject(root.resolve("domain.ser"), rootDomain);

        Path sales = root.resolve(id(SALES_ID));
        writeObject(sales.resolve("domain.ser"), new SuperDomain("Sales", SALES_ID));
        SimpleHashtable<String, ExtendedVar> settings = new SimpleHashtable<>();
        settings.put(POLLING_INTERVAL_OID, SnmpVar.createSnmpVar(SnmpVarTypes.TIME_TICKS, "120000", new PolicyRestriction(true)));
        // Per the layout above, the file name carries policy data id 0.
        writeObject(sales.resolve("fsma.0.policy.ser"), new ProductProperties(settings));

        // Its folder sits under the root's folder, which is why domain_tree shows 1002 with parent
        // 1000.
        Host host = new Host(null, HOST_ID);
        host.winsName = "WS-1";
        writeObject(root.resolve(id(HOST_ID)).resolve("domain.ser"), host);

        // the console's import rules, indented and with a comment, after the XML declaration
        Files.writeString(tree.resolve("autoreg-import-rules.xml"), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<rules>\r\n  <!-- Sales -->\r\n"
                + "  <rule target-domain-id=\"" + id(SALES_ID) + "\">\r\n    <property-match id=\"2213.11.6\">WS-*</property-match>\r\n  </rule>\r\n</rules>\r\n");

        // what the host sent: <commdir>/status/<host id>/ holds its reports (*.htm), alerts (*.trp) and unknown.arp
        Path status = Files.createDirectories(commdir.resolve("status").resolve(id(HOST_ID)));
        // The title becomes the report's description, "Scan of C:", looked up by the first test.
        Files.writeString(status.resolve("7.htm"), "<html><head><title>Scan of C:</title>\n<!-- version = 2 --><!-- encoding = utf-8 -->"
                + "<!-- severity = 5 --><!-- product = 1.3.6.1.4.1.2213.12 --><!-- time = 1700000000 --><!-- user = bob -->"
                + "<!-- ack = 0 --></head><body><p>1 infected file</p></body></html>");
        Files.writeString(status.resolve("1.trp"), "[Properties0]\r\nEncoding=utf-8\r\nProdOID=1.3.6.1.4.1.2213.11\r\nTrapNumber=51\r\n"
                + "Severity=3\r\nTime=1700000000\r\nTrapCount=1\r\nReportFile=7.htm\r\nParam0=Client Security\r\n");
        // The one section with name=tool.exe is what ends up in application_dictionary for the
        // host.
        Files.writeString(status.resolve("unknown.arp"), "[header]\r\nformat=1\r\n[0a1b2c3d4e5f]\r\nname=tool.exe\r\nversion=2.1\r\n");

        // the old autoregistration requests, <commdir>/hosts/*.hrg: one of a new host and a broken one
        Path hosts = Files.createDirectories(commdir.resolve("hosts"));
        Files.writeString(hosts.resolve("1.hrg"), "[header]\r\nmessage_version=1\r\nmessage_encoding=UTF-8\r\n[identity]\r\nwins_name=WS-2\r\n");
        // Unlike 1.hrg, this header has no message_version or message_encoding; no domain for WS-3
        // appears after migration.
        Files.writeString(hosts.resolve("2.hrg"), "[header]\r\n[identity]\r\nwins_name=WS-3\r\n");
    }

    /** The console's 1024-bit DSA keys: admin.pub X.509 encoded, admin.prv a passphrase-encrypted PKCS#8 key. */
    private static KeyPair writeKeyPair(Path dir, String passphrase) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        Files.createDirectories(dir);
        Files.write(dir.resolve("admin.pub"), keyPair.getPublic().getEncoded());
        // The private key is encrypted with a password-based cipher, using an iteration count of
        // 1000.
        String algorithm = "PBEWithSHA1AndDESede";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray())),
                new PBEParameterSpec(new byte[8], 1000));
        // Taking the parameters from the initialised cipher stores the algorithm, salt and count
        // inside the EncryptedPrivateKeyInfo, so the migrator needs only the passphrase to
        // decrypt.
        AlgorithmParameters parameters = cipher.getParameters();
        Files.write(dir.resolve("admin.prv"),
                new EncryptedPrivateKeyInfo(parameters, cipher.doFinal(keyPair.getPrivate().getEncoded())).getEncoded());
        return keyPair;
    }

    private static String id(long id) {
        // For example, 1000 becomes "rs" (27 × 36 + 28).
        return Long.toString(id, 36);
    }

    private static void writeObject(Path file, Serializable object) throws IOException {
        // Parent directories are created on demand, so writing domain.ser is what creates each
        // domain's folder.
        Files.createDirectories(file.getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
            out.writeObject(object);
        }
    }
}
