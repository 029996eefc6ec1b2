/*
 * Tests the MIB service in the shared policy test context. Startup imports the shipped MIBs and
 * their alert message tables into the database. updateMib replaces a stored MIB only with a higher
 * revision, returns false for inputs it ignores, and throws MibUpdateException for unsupported or
 * unreadable ones. Counts and revisions are checked directly in the mibs and oid_dictionary
 * tables. The tests build MIB objects in memory and hand them over as Java serialization streams,
 * because updateMib reads a stream.
 */
package com.telteno.fspms.service.mib;

import NortaZo.TelteNo.mib.MIB;
import NortaZo.TelteNo.mib.MIBCompany;
import NortaZo.TelteNo.mib.MIBProduct;

import com.telteno.fspms.api.mib.MibUpdateException;
import com.telteno.fspms.api.mib.SettingMibNode;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.policy.PolicyTestContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MibServiceImplTest {
    /**
     * Product OID of the shipped MIB. The alert message OIDs below are built by appending to it.
     */
    private static final String FSMA_OID = "1.3.6.1.4.1.2213.11";
    private static final String HTTPS_PORT_OID = "1.3.6.1.4.1.2213.11.1.14.4.2.15";

    @TempDir
    static Path dataPath;
    private static AnnotationConfigApplicationContext context;
    private static MibServiceImpl mibService;
    private static DbOperations db;

    @BeforeAll
    static void start() {
        context = PolicyTestContext.start(dataPath);
        mibService = context.getBean(MibServiceImpl.class);
        db = context.getBean(DbOperations.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void startupImportsTheShippedMibsAndStringTables() {
        // The tests share one context and their order is not fixed. Five rows must therefore hold
        // both before and after the revision test replaces a MIB.
        assertEquals(5, db.queryForObject("SELECT COUNT(*) FROM mibs", Integer.class));
        SettingMibNode httpsPort = mibService.get().getNode(SettingMibNode.class, HTTPS_PORT_OID, -1);
        assertEquals("HTTPS port", httpsPort.getName());
        assertEquals("443", httpsPort.getDefaultPolicy().getValue());
        // Alert texts are stored per OID and language code, and alertMessage reads one back.
        assertEquals("Die von %1 empfangene Richtliniendatei wurde abgelehnt: %2", alertMessage(FSMA_OID + ".2147483647.2", "de"));
        assertEquals("Cannot connect to Policy Manager Server %1", alertMessage(FSMA_OID + ".2147483647.1", ""));
    }

    @Test
    void aNewerRevisionReplacesTheMibAndAnOlderOneIsIgnored() throws Exception {
        MIB shipped = shippedFsmaMib();
        var before = mibService.get();

        // Submitting the shipped revision again changes nothing and returns false. The same MIB
        // with its revision raised by one returns true.
        assertFalse(mibService.updateMib(serialize(shipped)));
        assertTrue(mibService.updateMib(serialize(new MIB(shipped.getName(), shipped.getRevision() + 1,
                shipped.getLatestVersion(), shipped.getCompany()))));

        // The stored revision is raised, and get() now returns a different model object from the
        // one taken before the update.
        assertEquals(shipped.getRevision() + 1, db.queryForObject("SELECT revision FROM mibs m "
                + "JOIN oid_dictionary o ON o.id = m.product_oid_id WHERE o.oid = ?", Long.class, FSMA_OID));
        assertNotSame(before, mibService.get());
    }

    @Test
    void unsupportedOrBrokenMibsAreRejected() throws Exception {
        MIBCompany company = new MIBCompany(2213, "Telteno");
        company.add(new MIBProduct(30, "Old product"));
        // An unsupported product is rejected with a message naming it, while product 44 under the
        // same company is passed over with false and no exception.
        MibUpdateException unsupported = assertThrows(MibUpdateException.class,
                () -> mibService.updateMib(serialize(new MIB("OLD", 1, 0, company))));
        assertTrue(unsupported.getMessage().contains("Old product"), unsupported.getMessage());

        MIBCompany ignoredCompany = new MIBCompany(2213, "Telteno");
        ignoredCompany.add(new MIBProduct(44, "Ignored product"));
        assertFalse(mibService.updateMib(serialize(new MIB("IGN", 1, 0, ignoredCompany))));

        // A five-byte stream and an empty stream both surface as MibUpdateException, not as a raw
        // stream exception.
        assertThrows(MibUpdateException.class,
                () -> mibService.updateMib(new ByteArrayInputStream(new byte[]{(byte) 0xac, (byte) 0xed, 0, 5, 1})));
        assertThrows(MibUpdateException.class, () -> mibService.updateMib(new ByteArrayInputStream(new byte[0])));
        // None of the rejected or ignored inputs added a row.
        assertEquals(5, db.queryForObject("SELECT COUNT(*) FROM mibs", Integer.class));
    }

    private static String alertMessage(String oid, String lang) {
        return db.queryForObject("SELECT a.message FROM alert_messages a JOIN oid_dictionary o ON o.id = a.oid_id "
                + "WHERE o.oid = ? AND a.lang = ?", String.class, oid, lang);
    }

    private static MIB shippedFsmaMib() throws IOException, ClassNotFoundException {
        // Reads the shipped FSMA MIB from the classpath, so the tests can resubmit it or derive a
        // newer revision from it.
        try (ObjectInputStream in = new ObjectInputStream(MibServiceImplTest.class.getResourceAsStream(
                "/com/telteno/psp/common/mibs/pm/2213.11.mib.ser"))) {
            return (MIB) in.readObject();
        }
    }

    private static ByteArrayInputStream serialize(MIB mib) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffered data. Only then are the bytes
        // copied; copying inside the try block could miss the tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(mib);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
