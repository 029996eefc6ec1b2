/*
 * Provides integration-test operations: resetting the database to a known population, draining
 * reactor queues, reindexing search, exposing database URLs and table names, and raising errors on
 * request. resetDb runs as the FSPMS user and chains these steps in order: clear the data, load
 * the population script, add test users, expire sessions, then rebuild registration data. The
 * configured DbType picks both the population script and the SQL that toggles foreign-key checks,
 * and any other type makes construction fail.
 */
package com.telteno.fspms.test;

import com.telteno.common.db.init.DbType;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fsa.ad.ldap.Computer;
import com.telteno.fspms.PolicyManagerServer;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DuplicateIdentityException;
import com.telteno.fspms.api.su.SoftwareUpdatesDbUpdateService;
import com.telteno.fspms.api.test.IntegrationTestService;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.api.users.UserService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.AddLastRegistrationTime;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.H2FspmsDbInitializer;
import com.telteno.fspms.db.MySqlFspmsDbInitializer;
import com.telteno.fspms.db.PopulateRegData;
import com.telteno.fspms.domain.LastConnectionTimeUpdate;
import com.telteno.fspms.service.adrules.AdRuleResults;
import com.telteno.fspms.service.adrules.UnmanagedHostsStorage;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.service.search.index.SolrIndexService;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.utils.reactive.Reactor;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.BidiMap;
import org.reactivestreams.Publisher;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;

import reactor.core.publisher.Flux;

public class IntegrationTestServiceImpl implements IntegrationTestService {
    private final String databaseUrl;
    protected final DbOperations dbOperations;
    protected final UserService userService;
    protected final DomainTree domainTree;
    private final SessionRegistry sessionRegistry;
    /**
     * Resolved once in the constructor from dbType and reused on every resetDb.
     */
    private final ClassPathResource dbPopulationScript;
    protected final TimeSource timeSource;
    private final SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService;
    private final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary;
    private final UnmanagedHostsStorage unmanagedHostsStorage;
    private final DbType dbType;
    /**
     * Holds the policy-exported-event and host-status reactors, which drainQueues drains
     * concurrently.
     */
    private final Reactor<?>[] reactors;
    private final ApplicationEventPublisher eventPublisher;
    private final Reactor<PolicyExportService.PolicyExportRequest> policyExportReactor;
    private final Reactor<LastConnectionTimeUpdate> lastConnectionTimeReactor;
    private final SolrIndexService solrIndexService;

    public IntegrationTestServiceImpl(final String databaseUrl,
                                      final DbOperations dbOperations,
                                      final UserService userService,
                                      final DomainTree domainTree,
                                      final SessionRegistry sessionRegistry,
                                      final TimeSource timeSource,
                                      final SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService,
                                      final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary,
                                      final UnmanagedHostsStorage unmanagedHostsStorage,
                                      final DbType dbType,
                                      final ApplicationEventPublisher eventPublisher,
                                      final Reactor<PolicyExportService.PolicyExportRequest> policyExportReactor,
                                      final Reactor<PolicyExportService.PolicyExportedEvent> policyExportedEventReactor,
                                      final Reactor<StatusUpdateService.HostStatus> hostStatusReactor,
                                      final Reactor<LastConnectionTimeUpdate> lastConnectionTimeReactor,
                                      final SolrIndexService solrIndexService) {
        this.databaseUrl = databaseUrl;
        this.dbOperations = dbOperations;
        this.userService = userService;
        this.domainTree = domainTree;
        this.sessionRegistry = sessionRegistry;
        this.timeSource = timeSource;
        this.softwareUpdatesDbUpdateService = softwareUpdatesDbUpdateService;
        this.softwareUpdateDictionary = softwareUpdateDictionary;
        this.unmanagedHostsStorage = unmanagedHostsStorage;
        this.dbType = dbType;
        this.eventPublisher = eventPublisher;
        this.policyExportReactor = policyExportReactor;
        // Only these two reactors are grouped for merging; the policy export and
        // last-connection-time reactors are kept apart so they can be drained before and after
        // them.
        this.reactors = new Reactor[]{policyExportedEventReactor, hostStatusReactor};
        this.lastConnectionTimeReactor = lastConnectionTimeReactor;
        // Throws UnsupportedOperationException for a DbType other than H2 or MYSQL, so an
        // unsupported database is rejected at construction.
        this.dbPopulationScript = resolveDbPopulationScript(dbType);
        this.solrIndexService = solrIndexService;
    }

    @Override
    public void resetDb() {
        // Order matters: initData must follow resetData, because the blanket delete would
        // otherwise remove the freshly loaded population. reg_data is cleared separately, since
        // the blanket delete skips it.
        SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> {
            resetData();
            initData();

            initTestUsers();

            expireAllSessions();

            resetRegData();
            initRegData();
        });
    }

    @Override
    public void drainQueues() {
        // Policy export is drained and awaited first. The two grouped reactors are then drained in
        // parallel, and blockLast waits for both to complete before the last-connection-time queue
        // is drained.
        policyExportReactor.drainQueueAsync().block();
        Flux.merge(
                Arrays.stream(reactors)
                        .map(Reactor::drainQueueAsync)
                        .toArray(Publisher[]::new)
        ).blockLast();
        lastConnectionTimeReactor.drainQueueAsync().block();
    }

    @Override
    public void reindex() {
        solrIndexService.reindex();
    }

    private void expireAllSessions() {
        // getAllSessions with false skips sessions that are already expired, so each remaining
        // session of every principal is marked expired.
        sessionRegistry.getAllPrincipals().stream()
                .flatMap(p -> sessionRegistry.getAllSessions(p, false).stream())
                .forEach(SessionInformation::expireNow);
    }

    /**
     * Runs once after bean construction and again on each resetDb. With only the fspms row present
     * the count is 0, so "user" and "admin" are both created with ADMIN_ROLE in the root domain.
     */
    @PostConstruct
    private void initTestUsers() {
        // Test users are only created when running integration tests and no other users exist yet.
        if (PolicyManagerServer.isStartedFromIntegrationTests()) {
            int numberOfUsers = dbOperations.queryForObject("SELECT COUNT(*) FROM users WHERE username <> 'fspms'", Integer.class);

            if (numberOfUsers == 0) {
                SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> {
                    long domainId = domainTree.getRootDomainId();
                    userService.createUser(new User("user", domainId, "user", UserService.ADMIN_ROLE));
                    userService.createUser(new User("admin", domainId, "admin", UserService.ADMIN_ROLE));
                });
            }
        }
    }

    private void resetData() {
        // Read before the deletes so the value can be written back at the end of the reset.
        String dbVersion = dbOperations.getPmsProperty("db.version");

        // Foreign-key checks are disabled because tables are emptied in alphabetical order, and
        // that order can delete referenced rows before the rows that refer to them.
        checkReferentialIntegrity(false);

        // Captured before the domain rows are deleted so resetManagementKeys can keep that
        // domain's keys.
        long oldRootDomainId = domainTree.getRootDomainId();
        List<String> tableNames = queryTableNames();

        tableNames.stream()
                .filter(tableName -> !excludedFromCleanup(tableName))
                .forEach(tableName -> dbOperations.update("DELETE FROM " + tableName));

        // system_config is skipped by the blanket delete and trimmed here instead, keeping only
        // rows whose name starts with fspms.softwareUpdater.
        dbOperations.update("DELETE FROM system_config WHERE name NOT LIKE ?", "fspms.softwareUpdater.%");

        resetManagementKeys(oldRootDomainId);

        // Re-enabled only after both the blanket delete and the management-key trim.
        checkReferentialIntegrity(true);

        dbOperations.updatePmsProperties(FCollections.asMap(FCollections.entry("db.version", dbVersion)));

        // If dataPath is unset, File treats the null parent as absent and resolves a relative
        // events directory.
        File eventsDir = new File(System.getProperty("dataPath"), "events");

        // listFiles returns null when the directory is missing or unreadable. Only direct entries
        // are deleted, and a non-empty subdirectory stays, because File.delete reports failure by
        // returning false.
        File[] files = eventsDir.listFiles();
        if (files != null) {
            Arrays.stream(files).forEach(File::delete);
        }

        // Published after all cleanup, so listeners see the emptied state.
        eventPublisher.publishEvent(ResetDbEvent.INSTANCE);
    }

    private void resetManagementKeys(long oldRootDomainId) {
        // Keeps only the management keys that belong to the previous root domain.
        dbOperations.update("DELETE FROM management_keys WHERE domain_id <> ? ", oldRootDomainId);
    }

    private List<String> queryTableNames() {
        // SCHEMA() limits the list to the current connection's schema, and the ordering fixes the
        // delete sequence in resetData.
        String tableNamesQuery = "SELECT table_name FROM information_schema.tables WHERE table_schema = SCHEMA() ORDER BY table_name";
        return dbOperations.query(tableNamesQuery, new SingleColumnRowMapper<>(String.class));
    }

    private boolean excludedFromCleanup(String tableName) {
        // Lower-casing lets names reported in upper case, such as ALERT_MESSAGES, still match.
        switch (StringUtils.toLowerCase(tableName)) {
            case "alert_messages":
            case "counters":
            case "issued_certificates":
            case "management_keys":
            case "mibs":
            case "oid_dictionary":
            case "operating_systems":
            case "reg_data":
            case "software_updates":
            case "swup_update_cache":
            case "system_config":
                return true;
            default:
                return false;
        }
    }

    private void initData() {
        // The whole script is sent as a single update call.
        dbOperations.update(ResourceUtils.getResourceAsAsciiString(dbPopulationScript));

        long domainId = domainTree.getRootDomainId();
        // Reassigns every management key, including those kept from the old root, to the root
        // domain id read after the script.
        dbOperations.update("UPDATE management_keys SET domain_id = ?", domainId);
    }

    @Override
    public String getDbUrl() {
        return databaseUrl;
    }

    @Override
    public String getDbUrlWithoutConnectionSettings() {
        // For example, jdbc:h2:mem:test;DB_CLOSE_DELAY=-1 yields jdbc:h2:mem:test, and a URL
        // without ';' is returned unchanged.
        int connectionSettingsStartIndex = databaseUrl.indexOf(';');
        return connectionSettingsStartIndex != -1 ? databaseUrl.substring(0, connectionSettingsStartIndex) : databaseUrl;
    }

    @Override
    public List<String> getDbTableNames() {
        // Unlike queryTableNames, this query is not restricted to the current schema and is not
        // ordered.
        return dbOperations.queryForList("SELECT table_name FROM information_schema.tables", String.class);
    }

    @Override
    public void runInvalidQuery() {
        dbOperations.queryForObject("SELECT nothing FROM system_config", String.class);
    }

    @Override
    public void throwJavaException() throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

    @Override
    public void throwPmsException() {
        throw new DuplicateIdentityException();
    }

    @Override
    public boolean deserializeAnyObject(Object object) {
        return true;
    }

    @Override
    public void updateSoftwareUpdateDatabaseReleaseDate(Long releaseDate) {
        // Runs as the FSPMS user so the service call has an authenticated context.
        SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () ->
                softwareUpdatesDbUpdateService.updateDatabaseReleaseDate(releaseDate));
    }

    @Override
    public void updateSoftwareUpdates(Collection<SoftwareUpdate> updates){
        SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () ->
                updates.forEach(softwareUpdateDictionary::getKey));
    }

    @Override
    public void updateAndDeleteUnmanagedHosts(List<Computer> computers, int ruleId){
        // The hosts for ruleId are updated first, with an empty AdRuleResults, and then the hosts
        // owned by that rule are deleted.
        SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> {
            unmanagedHostsStorage.updateUnmanagedHosts(computers, ruleId, new AdRuleResults());
            unmanagedHostsStorage.deleteRuleOwnedHosts(ruleId);
        });
    }

    /**
     * H2 receives the boolean spliced into the SQL text, for example SET REFERENTIAL_INTEGRITY
     * false, while MySQL gets 1 or 0 as a bound parameter. Any other type throws.
     */
    private void checkReferentialIntegrity(boolean state) {
        switch (dbType) {
            case H2:
                dbOperations.update("SET REFERENTIAL_INTEGRITY " + state);
                break;
            case MYSQL:
                dbOperations.update("SET foreign_key_checks = ?", state ? 1 : 0);
                break;
            default:
                throw new UnsupportedOperationException("Wrong DB Type: " + dbType);
        }
    }

    private void initRegData() {
        // PopulateRegData must run before AddLastRegistrationTime, and both run on the reg_data
        // table that resetRegData has just emptied.
        new PopulateRegData(timeSource, "").run(dbOperations);
        new AddLastRegistrationTime().run(dbOperations);
    }

    private void resetRegData() {
        // reg_data is excluded from the blanket delete in resetData, so it is cleared only here.
        dbOperations.update("DELETE FROM reg_data");
    }

    /**
     * Must mirror the DbType cases in checkReferentialIntegrity; any other type throws here,
     * during construction.
     */
    private ClassPathResource resolveDbPopulationScript(DbType dbType) {
        switch (dbType) {
            case H2:
                return H2FspmsDbInitializer.POPULATION_SCRIPT;
            case MYSQL:
                return MySqlFspmsDbInitializer.POPULATION_SCRIPT;
            default:
                throw new UnsupportedOperationException("Wrong DB Type: " + dbType);
        }
    }
}
