/*
 * Tests the editing and distribution rules of PolicyService in a context shared by the class. Each
 * test gets a fresh domain and an admin login. Afterwards its pending changes are discarded and
 * the login ended, so changes never carry into another test. The helpers compare value, the
 * admin's pending view, with distributedValue, which reads the same setting as the system user.
 * The tests cover pending and distributed values, validation of single and locked settings,
 * inheritance between domains, failures at distribution, and table rows.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.util.AlreadyExistsException;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyService;
import com.telteno.fspms.api.policy.PolicySetting;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyTableRowValidationException;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.PolicyValidationResult;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyServiceImplTest {
    /**
     * Package-private so PolicyFileGenerationTest can import the same OIDs.
     */
    static final String HTTPS_PORT = "1.3.6.1.4.1.2213.11.1.14.4.2.15";
    static final String POLLING_INTERVAL = "1.3.6.1.4.1.2213.11.1.14.4.2.2";
    static final String UNINSTALL_ALLOWED = "1.3.6.1.4.1.2213.11.1.13.11";
    static final String MANAGEMENT_MODE = "1.3.6.1.4.1.2213.11.1.14.2";
    static final String SERVER_ADDRESS = "1.3.6.1.4.1.2213.11.1.14.4.2.1";
    static final String DISALLOWED_SITES = "1.3.6.1.4.1.2213.61.1.10.21";

    @TempDir
    static Path dataPath;
    private static AnnotationConfigApplicationContext context;
    private static PolicyService policyService;
    private static DbOperations db;
    /**
     * A new domain for each test, set in newDomainAndAdmin.
     */
    private long domainId;

    @BeforeAll
    static void start() {
        context = PolicyTestContext.start(dataPath);
        policyService = context.getBean(PolicyService.class);
        db = context.getBean(DbOperations.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void newDomainAndAdmin() {
        // The nanoTime suffix keeps domain names distinct, since all tests add domains to one
        // shared context.
        domainId = PolicyTestContext.addDomain(context, PolicyTestContext.ROOT_DOMAIN_ID, "domain" + System.nanoTime());
        PolicyTestContext.loginAsAdmin(context);
    }

    @AfterEach
    void discardAndLogout() {
        // Drops any change a test left pending, including one that a failed distribution kept,
        // before logging out.
        policyService.discard();
        PolicyTestContext.logout();
    }

    @Test
    void changesArePendingUntilDistributedAndThenRaiseTheCountersOfTheDomainsHosts() {
        // The host is added with "41", and one distribution must raise its policy_counter to "42".
        long hostId = PolicyTestContext.addHost(context, domainId, "host" + domainId, "41");

        policyService.setSettingValueAndValidate(domainId, HTTPS_PORT, "8443");

        // The admin sees the pending 8443 while hosts still get the default 443, and the domain is
        // listed as changed.
        assertEquals("8443", value(domainId, HTTPS_PORT));
        assertEquals("443", distributedValue(domainId, HTTPS_PORT));
        assertTrue(policyService.getDomainsWithChangedPolicies().stream().map(Domain::getId)
                .collect(Collectors.toSet()).contains(domainId));

        policyService.distribute();

        // After distribute, the value reaches both the domain and its host, and no domain is left
        // with pending changes.
        assertEquals("8443", distributedValue(domainId, HTTPS_PORT));
        assertEquals("8443", distributedValue(hostId, HTTPS_PORT));
        assertEquals("42", db.queryForObject("SELECT policy_counter FROM domain_tree WHERE id = ?", String.class, hostId));
        assertTrue(policyService.getDomainsWithChangedPolicies().isEmpty());
    }

    @Test
    void valuesBreakingTheSettingsRulesAreRejectedAndNotStored() {
        // 70000 is above the port range, "https" is not a number, and 3 is outside what
        // UNINSTALL_ALLOWED accepts.
        assertRejected(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION,
                () -> policyService.setSettingValueAndValidate(domainId, HTTPS_PORT, "70000"));
        assertRejected(PolicyValidationResult.INVALID_VALUE,
                () -> policyService.setSettingValueAndValidate(domainId, HTTPS_PORT, "https"));
        assertRejected(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION,
                () -> policyService.setSettingValueAndValidate(domainId, UNINSTALL_ALLOWED, "3"));
        // durations are given in milliseconds and stored and checked in ticks of 10 ms
        assertRejected(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION,
                () -> policyService.setSettingValueAndValidate(domainId, POLLING_INTERVAL, "1000"));
        // An OID that no setting has is a caller error, reported as IllegalArgumentException
        // rather than a validation result.
        assertThrows(IllegalArgumentException.class,
                () -> policyService.setSettingValueAndValidate(domainId, HTTPS_PORT + ".99", "1"));
        // Rejected values leave the previous values, 443 and 2, in place.
        assertEquals("443", value(domainId, HTTPS_PORT));
        assertEquals("2", value(domainId, UNINSTALL_ALLOWED));

        // 300000 ms is shown back unchanged but stored as 300000 / 10 = 30000 ticks.
        policyService.setSettingValueAndValidate(domainId, POLLING_INTERVAL, "300000");
        assertEquals("300000", value(domainId, POLLING_INTERVAL));
        assertEquals("30000", db.queryForObject("SELECT value FROM policy_settings s JOIN oid_dictionary o "
                + "ON o.id = s.oid_id WHERE s.domain_id = ? AND o.oid = ?", String.class, domainId, POLLING_INTERVAL));
    }

    @Test
    void subdomainsInheritUnlessTheyOverrideAndForcingOrResettingRestoresInheritance() {
        // force is called on the Policies bean; it makes subdomains take the domain's value again.
        Policies policies = context.getBean(Policies.class);
        long subdomainId = PolicyTestContext.addDomain(context, domainId, "subdomain");
        policyService.setSettingValueAndValidate(domainId, POLLING_INTERVAL, "300000");
        // The subdomain's own 400000 overrides the inherited 300000.
        policyService.setSettingValueAndValidate(subdomainId, POLLING_INTERVAL, "400000");
        policyService.distribute();
        assertEquals("400000", distributedValue(subdomainId, POLLING_INTERVAL));

        policies.force(domainId, POLLING_INTERVAL);
        policyService.distribute();
        assertEquals("300000", distributedValue(subdomainId, POLLING_INTERVAL));

        policyService.setSettingValueAndValidate(subdomainId, POLLING_INTERVAL, "400000");
        policyService.distribute();
        // Resetting the subdomain's own value makes it inherit the domain's 300000 again.
        policyService.resetSettingValue(subdomainId, POLLING_INTERVAL);
        policyService.distribute();
        assertEquals("300000", distributedValue(subdomainId, POLLING_INTERVAL));

        // After resetAll on the parent, neither domain holds its own value, so the subdomain gets
        // 600000.
        policyService.resetAll(domainId);
        policyService.distribute();
        assertEquals("600000", distributedValue(subdomainId, POLLING_INTERVAL));
    }

    @Test
    void lockedSettingsOnlyAcceptValuesTheHostsCanWorkWith() {
        // the MIB locks the management mode, and while locked it must stay "centrally managed"
        assertTrue(setting(domainId, MANAGEMENT_MODE).isLockedOnClient());
        assertRejected(PolicyValidationResult.INVALID_VALUE,
                () -> policyService.setSettingValueAndValidate(domainId, MANAGEMENT_MODE, "1"));
        // a locked server address must be a host name or IP address with an optional port
        policyService.setLockedOnClient(domainId, SERVER_ADDRESS, true);
        // Rejected while locked: an empty value, a name with a space and '!', port 0, a URL with a
        // scheme, and a port above 65535.
        for (String address : new String[]{"", "bad host!", "pms:0", "http://pms", "10.0.0.1:70000"}) {
            assertRejected(PolicyValidationResult.INVALID_VALUE,
                    () -> policyService.setSettingValueAndValidate(domainId, SERVER_ADDRESS, address));
        }
        // Accepted while locked: a name with a port, a bracketed IPv6 address with a port, and a
        // bare IPv4 address.
        for (String address : new String[]{"pms.example.com:8080", "[::1]:443", "10.0.0.1"}) {
            policyService.setSettingValueAndValidate(domainId, SERVER_ADDRESS, address);
        }
        // Locking an OID that is only a prefix of the setting OIDs above is refused as a caller
        // error.
        assertThrows(IllegalArgumentException.class,
                () -> policyService.setLockedOnClient(domainId, "1.3.6.1.4.1.2213.11.1.14", true));

        // Once unlocked, values rejected before are stored, so these rules apply only while a
        // setting is locked.
        policyService.setLockedOnClient(domainId, MANAGEMENT_MODE, false);
        policyService.setSettingValueAndValidate(domainId, MANAGEMENT_MODE, "1");
        policyService.setLockedOnClient(domainId, SERVER_ADDRESS, false);
        policyService.setSettingValueAndValidate(domainId, SERVER_ADDRESS, "pms:0");
        assertEquals("1", value(domainId, MANAGEMENT_MODE));
        assertEquals("pms:0", value(domainId, SERVER_ADDRESS));
    }

    @Test
    void distributionRejectsInvalidValuesStoredWithoutValidation() {
        // setSettingValue stores without checking, so the bad value only surfaces at distribution.
        policyService.setSettingValue(domainId, HTTPS_PORT, "70000");

        // The failure names the result, the domain and the OID, the OID also in toString. It
        // distributes nothing and keeps the change pending.
        PolicyValidationException e = assertThrows(PolicyValidationException.class, () -> policyService.distribute());

        assertEquals(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION, e.getValidationResult());
        assertEquals(domainId, e.getDomainId());
        assertEquals(HTTPS_PORT, e.getOid());
        assertTrue(e.toString().contains("oid=" + HTTPS_PORT));
        assertEquals("443", distributedValue(domainId, HTTPS_PORT));
        assertEquals("70000", value(domainId, HTTPS_PORT));

        policyService.discard();
        // Locking does not check the address in effect for the domain; distribution does, and
        // rejects it under the locked-address rule.
        policyService.setLockedOnClient(domainId, SERVER_ADDRESS, true);
        e = assertThrows(PolicyValidationException.class, () -> policyService.distribute());
        assertEquals(PolicyValidationResult.INVALID_VALUE, e.getValidationResult());
        assertEquals(SERVER_ADDRESS, e.getOid());
    }

    @Test
    void tableRowsAreValidatedAndARejectedRowIsNotKept() {
        // An added row gets an id under which getTableRow finds it again.
        PolicyTableRow added = policyService.addTableRowAndValidate(domainId, DISALLOWED_SITES,
                PolicyTableRow.Builder.policyTableRow("example.com", "1", "phishing"));

        assertEquals("example.com", policyService.getTableRow(domainId, DISALLOWED_SITES, added.getId()).getValue(0));
        // A second row for the same site is refused even though its other cells differ, because
        // the row id comes from the site value.
        assertThrows(AlreadyExistsException.class, () -> policyService.addTableRowAndValidate(domainId,
                DISALLOWED_SITES, PolicyTableRow.Builder.policyTableRow("example.com", "0", "again")));

        // A row with an out-of-range second cell is rejected as a whole, with one result per cell.
        // It is not stored under the id that getPolicyRowId gives for its site.
        PolicyTableRowValidationException e = assertThrows(PolicyTableRowValidationException.class,
                () -> policyService.addTableRowAndValidate(domainId, DISALLOWED_SITES,
                        PolicyTableRow.Builder.policyTableRow("example.org", "7", "")));
        assertEquals(PolicyValidationResult.VALUE_OUT_OF_RESTRICTION, e.getValidationResults().get(1));
        String rejectedId = PolicyTableRow.getPolicyRowId("example.org");
        assertThrows(NotFoundException.class, () -> policyService.getTableRow(domainId, DISALLOWED_SITES, rejectedId));
    }

    @Test
    void aTableRowIsSentToTheConsoleByJavaSerialization() throws Exception {
        PolicyTableRow added = policyService.addTableRowAndValidate(domainId, DISALLOWED_SITES,
                PolicyTableRow.Builder.policyTableRow("example.com", "1", "phishing"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization must keep both the values and the per-cell
        // validation results.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(added);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            PolicyTableRow received = (PolicyTableRow) in.readObject();
            assertEquals(added.getValues(), received.getValues());
            assertEquals(added.getValidationResults(), received.getValidationResults());
        }
    }

    private static void assertRejected(PolicyValidationResult expected, Executable change) {
        // Passes only if the change throws PolicyValidationException carrying the expected result.
        assertEquals(expected, assertThrows(PolicyValidationException.class, change).getValidationResult());
    }

    private static PolicySetting setting(long domainId, String oid) {
        // Looks up the domain's effective policies for this one OID, as seen by the current login.
        return policyService.getEffectiveDomainPolicies(domainId, oid).getSetting(oid);
    }

    private static String value(long domainId, String oid) {
        return setting(domainId, oid).getValue();
    }

    /**
     * The value hosts get: the policy as the server itself sees it, without pending changes.
     */
    private static String distributedValue(long domainId, String oid) {
        return AuthUtils.getAsSystemUser(() -> value(domainId, oid));
    }
}
