/*
 * Runs AD rules end to end against the test directory and checks what they leave in the domain
 * tree and in the unmanaged-host storage. Each test builds a fresh context with AdServerContext,
 * creates rules through AdRules and runs them at once through AdRulesRunner. The tests rely on the
 * directory's set content: Workstations holds WS01 and a Lab unit with LAB01 and LAB02. A host is
 * tied to a directory computer by writing that computer's objectGUID into the host's status under
 * AD_GUID_OID. The security context holds the server's user for the whole test and is cleared
 * afterwards.
 */
package com.telteno.fspms.service.adrules;

import static com.telteno.fspms.service.adrules.TestDirectory.BASE_DN;
import static com.telteno.fspms.service.adrules.TestDirectory.URL;
import static com.telteno.fspms.service.adrules.TestDirectory.admin;
import static com.telteno.fspms.service.adrules.TestDirectory.guid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fsa.ad.ldap.PlainTextCredentials;
import com.telteno.fspms.api.adrules.AdRule;
import com.telteno.fspms.api.adrules.AdRules;
import com.telteno.fspms.api.adrules.AdRulesRunner;
import com.telteno.fspms.api.adrules.RuleExecutionException;
import com.telteno.fspms.api.adrules.UnmanagedHostsReadOnlyStorage;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Active Directory rules run against the Samba AD domain controller of start-samba-ad.sh, into a domain tree in a
 * database made by the server's initializer.
 */
class AdRulesRunnerImplTest {

    /** Status OID in which hosts report their AD objectGUID. */
    private static final String AD_GUID_OID = "1.3.6.1.4.1.2213.11.2.90.70";
    /**
     * Parent DN of the Lab container and of WS01, which several tests import or scan.
     */
    private static final String WORKSTATIONS = "OU=Workstations," + BASE_DN;

    /**
     * Rebuilt for every test, so each test gets its own in-memory database and no rule, domain or
     * host carries over.
     */
    private AnnotationConfigApplicationContext context;
    private AdRules adRules;
    private AdRulesRunner runner;
    private DomainTree domainTree;

    @BeforeEach
    void startServer() {
        context = AdServerContext.start();
        adRules = context.getBean(AdRules.class);
        runner = context.getBean(AdRulesRunner.class);
        domainTree = context.getBean(DomainTree.class);
        // Domain tree and rule calls in the tests run as the server's own user; without this the
        // security context would be empty.
        SecurityContextHolder.getContext().setAuthentication(AuthUtils.FSPMS_USER);
    }

    @AfterEach
    void stopServer() {
        // Cleared before the context closes so the thread-local authentication cannot leak into a
        // later test on the same thread.
        SecurityContextHolder.clearContext();
        context.close();
    }

    @Test
    void importsADirectoryContainerIntoTheDomainTree() throws Exception {
        // The null parent makes lab01 a new host waiting for import, so only the rule run can
        // place it in the tree.
        long lab01Host = addHost(null, "lab01", guid("CN=LAB01,OU=Lab," + WORKSTATIONS));
        long target = addDomain(domainTree.getRootDomainId(), "Imported");
        // The rule names the Workstations container both by DN and by GUID and imports into the
        // new Imported domain.
        int ruleId = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, WORKSTATIONS, guid(WORKSTATIONS), target,
                true), admin());

        runner.runRuleNow(ruleId);

        Domain imported = tree().findDescendant(target);
        // The target domain takes the name of the imported container.
        assertEquals("Workstations", imported.getName());
        assertEquals(1, imported.getChildren().length);
        Domain lab = imported.getChildren()[0];
        assertTrue(lab instanceof CompositeDomain);
        assertEquals(List.of("Lab", guid("OU=Lab," + WORKSTATIONS)), List.of(lab.getName(), lab.getExternalReference()));
        // The registered host that reported LAB01's GUID is moved into LAB01's container.
        assertEquals(List.of(lab01Host), Arrays.stream(lab.getChildren()).map(Domain::getId).collect(Collectors.toList()));
        // No host reported the GUID of WS01 or LAB02, so both are listed as unmanaged; LAB01 is
        // not, because lab01Host claims it.
        assertEquals(Set.of("WS01", "LAB02"), unmanagedHostNames());
        assertTrue(rule(ruleId).getLastSuccessfulExecutionTime() > 0);
    }

    @Test
    void laterRunsFollowRenamesAndDeletionsInTheDirectory() throws Exception {
        // A random OU and computer name keep repeated runs against the same directory from
        // clashing.
        String ou = "OU=Sync-" + UUID.randomUUID() + "," + BASE_DN;
        // The first eight hex digits of System.nanoTime() give a name such as PC1a2b3c4d that
        // varies between runs.
        String pc = "PC" + Long.toHexString(System.nanoTime()).substring(0, 8);
        TestDirectory.add(ou);
        // The finally block removes the whole test OU even when an assertion fails part way.
        try {
            TestDirectory.add("OU=Alpha," + ou);
            TestDirectory.add("CN=" + pc + ",OU=Alpha," + ou);
            long target = addDomain(domainTree.getRootDomainId(), "Sync");
            int ruleId = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, ou, guid(ou), target, true), admin());
            // The first run imports Alpha, and pc is unmanaged because no host reported its GUID.
            runner.runRuleNow(ruleId);
            Domain alpha = tree().findDescendant(target).getChildren()[0];
            assertEquals("Alpha", alpha.getName());
            assertEquals(Set.of(pc), unmanagedHostNames());

            TestDirectory.rename("OU=Alpha," + ou, "OU=Beta," + ou);
            TestDirectory.delete("CN=" + pc + ",OU=Beta," + ou);
            // The second run sees Alpha renamed to Beta and the computer gone.
            runner.runRuleNow(ruleId);
            Domain[] children = tree().findDescendant(target).getChildren();
            assertEquals(1, children.length);
            // The domain keeps Alpha's id and only takes the new name, so the rule follows the
            // container by identity, not by DN.
            assertEquals(List.of(alpha.getId(), "Beta"), List.of(children[0].getId(), children[0].getName()));
            assertEquals(Set.of(), unmanagedHostNames());

            // Once the container is deleted in the directory, the next run removes its domain.
            TestDirectory.delete("OU=Beta," + ou);
            runner.runRuleNow(ruleId);
            assertEquals(0, tree().findDescendant(target).getChildren().length);
        } finally {
            TestDirectory.deleteTree(ou);
        }
    }

    @Test
    void failingRulesAreRecordedAndChangeNothing() throws Exception {
        long target = addDomain(domainTree.getRootDomainId(), "Failing");
        String groups = "OU=Groups," + BASE_DN;
        // Binding with this password fails, so the run cannot read the directory.
        Credentials wrongPassword = PlainTextCredentials.credentials("EXAMPLE\\Administrator", "wrong".toCharArray());
        int badCredentials = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, groups, guid(groups), target,
                true), wrongPassword);
        assertThrows(RuleExecutionException.class, () -> runner.runRuleNow(badCredentials));
        // The failure is recorded on the rule itself, read back through rule().
        assertTrue(rule(badCredentials).getPreviousExecutionFailed() > 0);

        long gone = addDomain(domainTree.getRootDomainId(), "Gone");
        // The DN is absent and the GUID is random, so the rule names a container the directory
        // does not have.
        int unknownContainer = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, "OU=Gone," + BASE_DN,
                UUID.randomUUID().toString(), gone, true), admin());
        assertThrows(RuleExecutionException.class, () -> runner.runRuleNow(unknownContainer));

        // A rule whose target lies inside another rule's target is switched off.
        String people = "OU=People," + BASE_DN;
        // Its target Inner lies under the first rule's target, which makes it the overlapping
        // case.
        int overridden = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, people, guid(people),
                addDomain(target, "Inner"), true), admin());
        assertThrows(RuleExecutionException.class, () -> runner.runRuleNow(overridden));
        assertFalse(rule(overridden).isEnabled());

        // Only Inner, which the test added itself, is under the first target, and Gone stays
        // empty, so none of the failed runs wrote into the tree.
        assertEquals(List.of("Inner"), Arrays.stream(tree().findDescendant(target).getChildren())
                .map(Domain::getName).collect(Collectors.toList()));
        assertEquals(0, tree().findDescendant(gone).getChildren().length);
    }

    @Test
    void notificationRuleListsTheComputersNoHostManages() throws Exception {
        String lab = "OU=Lab," + WORKSTATIONS;
        // Unlike in the import test, this host already has a parent, yet its reported GUID still
        // counts as managing LAB01.
        addHost(domainTree.getRootDomainId(), "lab01", guid("CN=LAB01," + lab));
        // With a null target domain, the run only reports the container's unmanaged computers.
        int ruleId = adRules.newRule(new AdRule(AdRule.NEW_RULE_ID, URL, null, lab, guid(lab), null, true), admin());

        runner.runRuleNow(ruleId);

        // LAB01 is claimed by the host above, so only LAB02 is left.
        assertEquals(Set.of("LAB02"), unmanagedHostNames());
    }

    private AdRule rule(int ruleId) {
        // get() throws NoSuchElementException when no rule has the id.
        return adRules.getRules().stream().filter(rule -> rule.getRuleId() == ruleId).findAny().get();
    }

    private Domain tree() {
        // Reads the whole tree, asking for the AD GUID status OID along with it.
        return domainTree.getTree(Collections.singleton(AD_GUID_OID));
    }

    private long addDomain(long parentId, String name) {
        // AddDomains maps a parent id to the domains to add; the result maps that same id to the
        // new ids in order, so [0] is the one domain added here.
        return domainTree.add(new AddDomains(Collections.singletonMap(parentId,
                List.of(CompositeDomain.compositeDomain().name(name).build())))).get(parentId)[0];
    }

    /**
     * Adds a host, a new host when parentId is null, that has reported the AD GUID in its status.
     */
    private long addHost(Long parentId, String name, String adGuid) {
        // Collections.singletonMap accepts a null key, so a null parentId adds a host waiting for
        // import, and get(null) reads its id back.
        long id = domainTree.add(new AddDomains(Collections.singletonMap(parentId,
                List.of(Host.host().name(name).identity(name).build())))).get(parentId)[0];
        // Registers the OID if needed and returns its numeric id, which the status table stores.
        int oidId = context.getBean(OidRepository.class).batchRegisterOids(Set.of(AD_GUID_OID)).get(AD_GUID_OID);
        // The status row is written straight into the database, as if the host had reported its
        // GUID.
        context.getBean(DbOperations.class).update("INSERT INTO status (domain_id, oid_id, value) VALUES (?, ?, ?)",
                id, oidId, adGuid);
        return id;
    }

    private Set<String> unmanagedHostNames() {
        // Compared as a set of host names, so order and duplicates in the storage do not affect
        // the assertions.
        return context.getBean(UnmanagedHostsReadOnlyStorage.class).getUnmanagedHosts().stream()
                .map(Computer::getHostName).collect(Collectors.toSet());
    }
}
