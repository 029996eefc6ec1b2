/*
 * Tests LdapDirectoryServiceImpl against the live test directory, both through query directly and
 * through AdTreeSupplierImpl, which builds an item tree on top of the service. The checks depend
 * on the directory's set content: the Workstations computers and their attributes, the jdoe user
 * and PM Admins group, and a Bulk unit of 600 computers. The last test checks that each kind of
 * failure surfaces as an LdapException whose message is a key, and that a user name without a
 * domain is refused with IllegalArgumentException. JUnit makes a new test instance, and so a new
 * service, for each test method.
 */
package com.telteno.fspms.service.adrules;

import static com.telteno.fspms.service.adrules.TestDirectory.BASE_DN;
import static com.telteno.fspms.service.adrules.TestDirectory.admin;
import static com.telteno.fspms.service.adrules.TestDirectory.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteno.fsa.ad.ldap.Account;
import com.telteno.fsa.ad.ldap.AccountMapper;
import com.telteno.fsa.ad.ldap.AccountType;
import com.telteno.fsa.ad.ldap.AdTreeSupplierImpl;
import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.LdapException;
import com.telteno.fsa.ad.ldap.LdapItem;
import com.telteno.fsa.ad.ldap.LdapItem.ObjectType;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The directory browsing service against the Samba AD domain controller of start-samba-ad.sh.
 */
class LdapDirectoryServiceImplTest {

    private final LdapDirectoryServiceImpl service = new LdapDirectoryServiceImpl();

    @Test
    void browsesAContainerWithItsComputersAndSubcontainers() throws LdapException {
        LdapItem root = new AdTreeSupplierImpl(service).getTree(url("OU=Workstations," + BASE_DN), admin(), false);

        assertEquals(ObjectType.CONTAINER, root.getObjectType());
        Map<String, LdapItem> children = byName(root.getChildren());
        assertEquals(Set.of("WS01", "Lab"), children.keySet());
        // Computer.newComputer reads the computer attributes out of the generic item.
        Computer ws01 = Computer.newComputer(children.get("WS01"));
        assertEquals(List.of("ws01.example.test", "Windows 11 Enterprise", "10.0 (22631)"),
                List.of(ws01.getDnsName(), ws01.getOperatingSystem(), ws01.getOperatingSystemVersion()));
        assertFalse(ws01.isDisabled());
        Map<String, LdapItem> lab = byName(children.get("Lab").getChildren());
        assertEquals(Set.of("LAB01", "LAB02"), lab.keySet());
        // LAB02 is the disabled computer of the fixture, WS01 an enabled one.
        assertTrue(Computer.newComputer(lab.get("LAB02")).isDisabled());

        LdapItem containers = new AdTreeSupplierImpl(service).getTree(url("OU=Workstations," + BASE_DN), admin(), true);
        assertEquals(Set.of("Lab"), byName(containers.getChildren()).keySet());
        // In containers-only mode Lab has no children, since everything it holds is a computer.
        assertTrue(containers.getChildren().get(0).getChildren().isEmpty());
    }

    @Test
    void withoutADnSearchesTheDomainsDefaultNamingContext() throws LdapException {
        // The URL carries no DN, so the tree starts at the domain itself, reported as a domain
        // controller item.
        LdapItem domain = new AdTreeSupplierImpl(service).getTree(TestDirectory.URL, admin(), true);
        assertEquals(ObjectType.DOMAIN_CONTROLLER, domain.getObjectType());
        assertEquals(BASE_DN, domain.getDn());
        Set<String> containers = byName(domain.getChildren()).keySet();
        assertTrue(containers.containsAll(Set.of("Workstations", "People", "Users", "Domain Controllers")), containers::toString);
        // Hidden system containers (showInAdvancedViewOnly) are left out.
        assertFalse(containers.contains("System"));

        // The filter picks one user and one group by sAMAccountName; the mapper is given the
        // domain so names come back as EXAMPLE\name.
        List<Account> accounts = service.query(TestDirectory.URL, admin(),
                "(|(sAMAccountName=jdoe)(sAMAccountName=PM Admins))", new AccountMapper(TestDirectory.DOMAIN));
        assertEquals(Map.of("EXAMPLE\\jdoe", AccountType.AD_USER, "EXAMPLE\\PM Admins", AccountType.AD_GROUP),
                accounts.stream().collect(Collectors.toMap(Account::getUsername, Account::getType)));
    }

    @Test
    void readsEveryPageOfALargeResult() throws LdapException {
        // Bulk holds 600 computers; counting distinct host names reaches 600 only if every page of
        // the result was read.
        List<Computer> computers = service.query(url("OU=Bulk," + BASE_DN), admin(), "(objectCategory=computer)",
                Computer.computerMapper());
        assertEquals(600, computers.stream().map(Computer::getHostName).distinct().count());
    }

    @Test
    void failuresBecomeMessageKeys() {
        // A wrong password maps to error.authentication.
        assertEquals("error.authentication", assertThrows(LdapException.class, () -> service.query(TestDirectory.URL,
                PlainTextCredentials.credentials("EXAMPLE\\Administrator", "wrong".toCharArray()), "(objectClass=*)"))
                .getMessage());
        // Nothing listens on port 1, and that connection failure maps to error.unknown.
        assertEquals("error.unknown", assertThrows(LdapException.class,
                () -> service.query("ldap://127.0.0.1:1", admin(), "(objectClass=*)")).getMessage());
        // The DC's self-signed certificate is in no trust store.
        assertEquals("error.sslHandshake", assertThrows(LdapException.class,
                () -> service.query("ldaps://127.0.0.1", admin(), "(objectClass=*)")).getMessage());
        // A name without the domain is refused before connecting.
        assertThrows(IllegalArgumentException.class, () -> service.query(TestDirectory.URL,
                PlainTextCredentials.credentials("Administrator", "Adm1n-Passw0rd".toCharArray()), "(objectClass=*)"));
    }

    private static Map<String, LdapItem> byName(List<LdapItem> items) {
        // toMap throws on a duplicate name, so each test also implicitly checks that sibling names
        // are unique.
        return items.stream().collect(Collectors.toMap(LdapItem::getName, Function.identity()));
    }
}
