/*
 * Implements the Policies service over the policy tables, where each setting value, client lock,
 * note and table row is stored per domain, OID and user. Rows of the built-in FSPMS user hold
 * distributed policy, and rows of the signed-in user hold that user's pending edits. Read methods
 * query both layers for a domain and its path. Edit, reset and force methods write pending rows,
 * with resets and forces leaving NULL-valued user rows that shadow distributed ones. distribute
 * validates and publishes the pending edits, collects the affected OIDs per domain and raises host
 * policy counters, and three event handlers reuse that counter code; logging and notifications are
 * deferred until commit.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.product.ProductEdition;
import com.telteno.common.util.AlreadyExistsException;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.fspms.api.appcontrol.AppControlProfile;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainNodeType;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.HostSelector;
import com.telteno.fspms.api.ess.MatchListTemplate;
import com.telteno.fspms.api.ess.NotificationTemplate;
import com.telteno.fspms.api.firewall.FirewallProfile;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.mib.MibNode;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.DomainPolicies;
import com.telteno.fspms.api.policy.EffectivePolicies;
import com.telteno.fspms.api.policy.HostPoliciesModifiedEvenListener;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyAuditItem;
import com.telteno.fspms.api.policy.PolicyCountersUpdatedEvent;
import com.telteno.fspms.api.policy.PolicyExport;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.policy.PolicyItem;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.SettingNote;
import com.telteno.fspms.api.policy.profiles.Profile;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainListBuilder;
import com.telteno.fspms.domain.DomainTreeImplUtils;
import com.telteno.fspms.keys.FspmsSignatureUtils;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.oneclient.service.CosmosSchema;
import com.telteno.fspms.oneclient.service.CosmosSchemaUpdatedEvent;
import com.telteno.fspms.policy.PolicyCounterUtils;
import com.telteno.fspms.service.dbupdate.OutdatedVirusDbPeriodUpdatedEvent;
import com.telteno.fspms.service.mib.MibUpdatedEvent;
import com.telteno.fspms.service.mib.MibVersionRepository;
import com.telteno.fspms.service.policy.notes.SettingNoteRepository;
import com.telteno.fspms.service.policy.restrictions.RestrictionRepository;
import com.telteno.fspms.service.policy.settings.SettingRepository;
import com.telteno.fspms.users.BuiltinUser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.db.JdbcUtils.queryForLong;
import static com.telteno.common.lang.EntityKt.resolveEnum;
import static com.telteno.common.lang.StringUtils.isBlank;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.asSet;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.joinAsSet;
import static com.telteno.commons.java.spring.transaction.TransactionExtensionsKt.runAfterCommit;
import static com.telteno.fspms.api.policy.EffectivePolicies.effectivePolicies;
import static com.telteno.fspms.api.policy.GroupFinalExclusionOidFilter.isOidExcludedFromGroupFinal;
import static com.telteno.fspms.policy.PolicyCounterUtils.greater;
import static com.telteno.fspms.service.policy.changes.QueryTableRowChangesKt.queryTableRowChanges;

@Service("policies")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class PoliciesImpl implements Policies {
    /**
     * Maps each profile table OID to the class its row JSON is read into; getAllProfileNames also
     * joins these keys into the OID IN list of its SQL, so a further profile table needs only an
     * entry here.
     */
    private static final Map<String, Class<? extends Profile<?>>> profileTableOidsToClass = ImmutableMap.of(
            "windows.application_control.profiles", AppControlProfile.class,
            "windows.firewall.profiles", FirewallProfile.class,
            "windows.microsoft.exchange.general.message_templates", NotificationTemplate.class,
            "windows.microsoft.exchange.general.match_lists", MatchListTemplate.class);
    /**
     * Named logger for policy audit lines; distribute hands it to PolicyAuditLogger, and the MIB
     * and schema update handlers write to it directly after commit.
     */
    private static final Logger auditLogger = LoggerFactory.getLogger("audit.policy");

    private final TreeRepository treeRepository;
    private final DbOperations dbOperations;
    private final NamedParameterJdbcOperations namedParameterJdbcOperations;
    /**
     * Two-way map between the numeric oid_id values stored in the policy tables and OID strings;
     * getKey turns an OID string into its id and gives null for an OID the map does not hold.
     */
    private final BidiMap<Integer, String> oidDictionary;
    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;
    private final MibVersionRepository mibVersionRepository;
    private final NamedParameterQuerySplitter querySplitter;

    private final SettingRepository settingRepository;
    private final RestrictionRepository restrictionRepository;
    private final SettingNoteRepository settingNoteRepository;
    private final TableRowRepository tableRowRepository;
    private final PolicyAuditRepository auditRepository;
    /**
     * Both suppliers are read through get() at each use instead of being stored as values, so
     * exports and log messages use whatever the supplier returns at that moment.
     */
    private final Supplier<Mibs> mibsSupplier;
    private final Supplier<CosmosSchema> cosmosSchemaSupplier;
    private final PolicyExportCustomization exportCustomization;
    /**
     * A copy-on-write list, so fireHostPoliciesModifiedEvent iterates over a snapshot and a
     * listener added meanwhile neither disturbs that loop nor is seen by it.
     */
    private final List<HostPoliciesModifiedEvenListener> hostPoliciesModifiedEventListeners
            = new CopyOnWriteArrayList<>();
    private final PolicyChangesValidator changesValidator;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Only the OID dictionary is taken from the OID repository, once, at construction.
     */
    public PoliciesImpl(TreeRepository treeRepository, OidRepository oidRepository, ManagementKeys managementKeys,
                        DomainTree domainTree, DbOperations dbOperations,
                        MibVersionRepository mibVersionRepository, Supplier<Mibs> mibsSupplier,
                        Supplier<CosmosSchema> cosmosSchemaSupplier, SettingRepository settingRepository,
                        RestrictionRepository restrictionRepository, SettingNoteRepository settingNoteRepository,
                        TableRowRepository tableRowRepository, PolicyAuditRepository auditRepository,
                        PolicyExportCustomization exportCustomization, PolicyChangesValidator changesValidator,
                        ApplicationEventPublisher eventPublisher) {
        this.treeRepository = treeRepository;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
        this.dbOperations = dbOperations;
        this.mibVersionRepository = mibVersionRepository;
        this.mibsSupplier = mibsSupplier;
        this.cosmosSchemaSupplier = cosmosSchemaSupplier;
        // The JDBC helpers are built here on top of dbOperations instead of being injected, so
        // every query of this class goes through the same DbOperations.
        this.namedParameterJdbcOperations = new NamedParameterJdbcTemplate(dbOperations);
        // The splitter gets a method reference, so it asks dbOperations for its named-parameter
        // operations each time it runs rather than keeping one instance.
        this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
        this.settingRepository = settingRepository;
        this.restrictionRepository = restrictionRepository;
        this.settingNoteRepository = settingNoteRepository;
        this.tableRowRepository = tableRowRepository;
        this.auditRepository = auditRepository;
        this.exportCustomization = exportCustomization;
        this.changesValidator = changesValidator;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Builds the policy view of one domain as the signed-in user sees it. Settings, locks and
     * notes come back from their repositories as maps keyed by OID, and table rows are added to
     * the builder by tableRowRepository. validateChangedPolicies and exportPolicy call this for
     * each domain they handle, through this object and so within their own transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public DomainPolicies getDomainPolicies(long domainId) {
        // The node path is read once and gives both the set of ids on the path, passed to every
        // repository, and the domain's nesting level.
        String nodePath = treeRepository.getNodePath(domainId);
        Set<Long> ascendantIdSet = NodePathUtils.extractIdsAsSet(nodePath);

        int domainNestingLevel = NodePathUtils.nodeNestingLevel(nodePath);

        long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        DomainPolicies.Builder builder = DomainPolicies.domainPolicies()
                .domainId(domainId)
                .domainNestingLevel(domainNestingLevel);

        Map<String, PolicyItem<String>> settings = settingRepository.getPolicyItems(domainId, ascendantIdSet, userId);
        Map<String, PolicyItem<Boolean>> lockedOnClient = restrictionRepository.getPolicyItems(domainId, ascendantIdSet, userId);
        Map<String, PolicyItem<SettingNote>> settingNotes = settingNoteRepository.getPolicyItems(domainId, ascendantIdSet, userId);
        // Table rows are not returned as a map; the repository adds them to the builder itself, so
        // this call must come before build().
        tableRowRepository.queryTableRows(domainId, ascendantIdSet, userId, builder);

        return builder
                .settings(settings)
                .lockedOnClient(lockedOnClient)
                .settingNotes(settingNotes)
                .build();
    }

    /**
     * Collects profile id to profile name for every profile table row visible from the signed-in
     * user's domain: rows stored on that domain, on any domain below it, or on a domain on its
     * path. For each row id the subquery keeps only the row of the larger of the two user ids,
     * built-in FSPMS and the current user. It does so among rows that still have values, so a
     * pending NULL row does not hide the distributed one.
     */
    @Transactional(readOnly = true)
    public Map<String, String> getAllProfileNames() {
        long domainId = AuthUtils.getAuthenticatedUserDomainId(dbOperations);
        long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        Map<String, String> namesMap = new HashMap<>();

        String nodePath = treeRepository.getNodePath(domainId);
        // Turns the node path into an SQL id list by dropping the trailing separator and replacing
        // each slash with a comma and space; a path such as 1/5/9/ becomes 1, 5, 9.
        String ascendantIds = nodePath.substring(0, nodePath.length() - 1).replaceAll("/", ", ");

        // Joined with quote-comma-quote so that, inside the quotes around it in the query, each
        // key becomes its own string literal: keys a and b give 'a', 'b'.
        String profileTableOids = String.join("', '", profileTableOidsToClass.keySet());

        // node_path LIKE path% reaches the domain and everything below it, while the domain_id IN
        // list adds the domains named on its path.
        String queryProfileTableRows = "SELECT DISTINCT od.oid, ptr.row_values " +
                "FROM (" +
                "   SELECT ptr.row_id AS row_id, MAX(ptr.user_id) AS user_id" +
                "   FROM policy_table_rows ptr" +
                "   WHERE ptr.user_id IN (?,?) AND ptr.row_values IS NOT NULL" +
                "   GROUP BY row_id" +
                " ) AS latest " +
                "JOIN policy_table_rows ptr ON ptr.row_id = latest.row_id AND ptr.user_id = latest.user_id " +
                "JOIN oid_dictionary od ON ptr.oid_id = od.id " +
                "JOIN domain_tree dt ON dt.id = ptr.domain_id " +
                "WHERE od.oid IN ('" + profileTableOids + "') " +
                "AND (dt.node_path LIKE '" + nodePath + "%' OR ptr.domain_id IN (" + ascendantIds + ")) ";

        // The two trailing arguments fill the IN (?,?) placeholders of the subquery, FSPMS id
        // first and the current user id second.
        dbOperations.query(queryProfileTableRows,
                (RowCallbackHandler) resultSet -> {
                    // Every row's oid is one of the map keys because of the IN filter, so a class
                    // is found for each row read.
                    Class<? extends Profile<?>> clazz = profileTableOidsToClass.get(resultSet.getString("oid"));
                    // row_values holds a JSON array whose first element is itself the profile's
                    // JSON, parsed again below; a null from either parse skips the row.
                    List<String> singleProfileArray = JsonUtils.fromJsonQuietly(resultSet.getString("row_values"), List.class);
                    if (singleProfileArray != null) {
                        Profile<?> profile = JsonUtils.fromJsonQuietly(singleProfileArray.get(0), clazz);
                        if (profile != null) {
                            // Keyed by profile id, so when the same profile appears in several
                            // rows the last row read decides its name.
                            namesMap.put(profile.getId(), profile.getName());
                        }
                    }
                },
                BuiltinUser.FSPMS.getUserId(), userId
        );
        return namesMap;
    }

    /**
     * Gathers, for the given OIDs, every override the signed-in user can see relative to their
     * domain path: values, locks, notes, audit items and table rows, each keyed by OID and then by
     * domain id. With no OIDs given, the table-row query runs without an OID condition;
     * getDomainsWithModifiedPolicies calls it that way.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<String, OverriddenLeafSettings> getOverriddenPolicies(String... oids) {
        // A null array or a null element is rejected here, before the OIDs go into sets and
        // dictionary lookups.
        Objects.requireNonNull(oids);
        AssertUtils.checkContainsNoNulls(oids);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        final long domainId = AuthUtils.getAuthenticatedUserDomainId(dbOperations);

        String domainPath = treeRepository.getNodePath(domainId);

        Set<String> oidSet = Arrays.stream(oids).collect(Collectors.toSet());
        // Each repository result is copied into a new HashMap because collectOverrides removes
        // entries from these maps while merging them.
        Map<String, Map<Long, String>> settingValueOverrides = new HashMap<>(
                settingRepository.getPolicyItemOverrides(oidSet, userId, domainPath));

        Map<String, Map<Long, Boolean>> lockedOnClientOverrides = new HashMap<>(
                restrictionRepository.getPolicyItemOverrides(oidSet, userId, domainPath));

        Map<String, Map<Long, SettingNote>> settingNoteOverrides = new HashMap<>(
                settingNoteRepository.getPolicyItemOverrides(oidSet, userId, domainPath));

        Map<String, Map<Long, PolicyAuditItem>> policyAuditItems = new HashMap<>(
                auditRepository.getPolicyAuditItems(oidSet, userId, domainPath));

        // Null rather than an empty list when no OIDs were given, which makes getTableRowOverrides
        // leave out its oid_id condition.
        Collection<Integer> oidIds = oids.length > 0 ? Arrays.stream(oids)
                .map(oidDictionary::getKey)
                .collect(Collectors.toList()) : null;

        // The trailing % turns the path into a LIKE prefix for the domain and its descendants;
        // getTableRowOverrides also uses it to find domains on the path.
        Map<String, Map<Long, Map<String, List<String>>>> tableRowOverrides
                = getTableRowOverrides(oidIds, userId, domainPath + "%");

        return collectOverrides(settingValueOverrides, lockedOnClientOverrides, settingNoteOverrides,
                policyAuditItems, tableRowOverrides, domainPath);
    }

    /**
     * Builds one OverriddenLeafSettings per OID found in any of the five maps. The loops run in a
     * fixed order (values, table rows, locks, notes, audit items), and each loop removes its OID
     * from every map a later loop reads, so no OID is handled twice. An OID with a value and a
     * note is filled by the first loop and is already gone when the note loop runs. Categories an
     * OID lacks are set from remove(), which returns null for a missing key.
     */
    private Map<String, OverriddenLeafSettings> collectOverrides(
            Map<String, Map<Long, String>> settingValueOverrides,
            Map<String, Map<Long, Boolean>> lockedOnClientOverrides,
            Map<String, Map<Long, SettingNote>> settingNoteOverrides,
            Map<String, Map<Long, PolicyAuditItem>> policyAuditItems,
            Map<String, Map<Long, Map<String, List<String>>>> tableRowOverrides, String domainPath) {

        Map<String, OverriddenLeafSettings> result = new HashMap<>();
        for (String oid : settingValueOverrides.keySet()) {
            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings(domainPath);
            leafOverriding.setSettingValueOverrides(settingValueOverrides.get(oid));
            leafOverriding.setTableRowOverrides(tableRowOverrides.remove(oid));
            leafOverriding.setLockedOnClientOverrides(lockedOnClientOverrides.remove(oid));
            leafOverriding.setSettingNoteOverrides(settingNoteOverrides.remove(oid));
            leafOverriding.setPolicyAuditItems(policyAuditItems.remove(oid));
            result.put(oid, leafOverriding);
        }
        for (String oid : tableRowOverrides.keySet()) {
            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings(domainPath);
            leafOverriding.setTableRowOverrides(tableRowOverrides.get(oid));
            leafOverriding.setLockedOnClientOverrides(lockedOnClientOverrides.remove(oid));
            leafOverriding.setSettingNoteOverrides(settingNoteOverrides.remove(oid));
            leafOverriding.setPolicyAuditItems(policyAuditItems.remove(oid));
            result.put(oid, leafOverriding);
        }
        for (String oid : lockedOnClientOverrides.keySet()) {
            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings(domainPath);
            leafOverriding.setLockedOnClientOverrides(lockedOnClientOverrides.get(oid));
            leafOverriding.setSettingNoteOverrides(settingNoteOverrides.remove(oid));
            leafOverriding.setPolicyAuditItems(policyAuditItems.remove(oid));
            result.put(oid, leafOverriding);
        }
        for (String oid : settingNoteOverrides.keySet()) {
            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings(domainPath);
            leafOverriding.setSettingNoteOverrides(settingNoteOverrides.get(oid));
            leafOverriding.setPolicyAuditItems(policyAuditItems.remove(oid));
            result.put(oid, leafOverriding);
        }
        for (String oid : policyAuditItems.keySet()) {
            OverriddenLeafSettings leafOverriding = new OverriddenLeafSettings(domainPath);
            leafOverriding.setPolicyAuditItems(policyAuditItems.get(oid));
            result.put(oid, leafOverriding);
        }
        return result;
    }

    /**
     * Reads distributed and pending table rows for domains related to the prefix and hands them to
     * queryTableRowChanges, whose result is keyed by OID and then domain id. LIKE matches the
     * domain and its descendants. LOCATE finds paths that occur inside the prefix string, which
     * are the paths above it: 1/5/ occurs in 1/5/9/%.
     */
    private Map<String, Map<Long, Map<String, List<String>>>> getTableRowOverrides(Collection<Integer> oidIds, Long userId, String domainFilterPrefix) {
        final String queryTableRows =
                "SELECT oid_id, policy_table_rows.domain_id, row_id, row_values, node_path " +
                        "FROM policy_table_rows " +
                        "JOIN domain_tree ON domain_tree.id = policy_table_rows.domain_id " +
                        (oidIds != null ? "AND oid_id IN (:oidIds) " : "") +
                        "WHERE user_id IN (:fspmsUserId, :userId) AND (node_path LIKE :domainPrefix OR LOCATE(node_path, :domainPrefix) > 0) ORDER BY oid_id, row_id, node_path, user_id";

        // The ORDER BY puts all rows of one OID and row id next to each other, sorted by domain
        // path and then user id, which is the order queryTableRowChanges receives them in.
        return queryTableRowChanges(queryTableRows,
                FCollections.asMap(entry("oidIds", FCollections.normalizeNullOrEmptyToNull(oidIds)),
                        entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()),
                        entry("userId", userId),
                        entry("domainPrefix", domainFilterPrefix)),
                namedParameterJdbcOperations,
                oidDictionary);
    }

    /**
     * Stores the value as the signed-in user's pending change for one domain and OID, then records
     * an update in the audit table under that user's id and name.
     */
    @Override
    public void setSettingValue(long domainId, String oid, String value) {
        Objects.requireNonNull(oid);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        settingRepository.setPolicyItem(domainId, oid, value, userId);
        auditRepository.policiesUpdated(domainId, Collections.singleton(oid), userId, AuthUtils.getAuthenticatedUserName());
    }

    /**
     * Same flow as setSettingValue, for the client lock flag of one OID.
     */
    @Override
    public void setLockedOnClient(long domainId, String oid, boolean value) {
        Objects.requireNonNull(oid);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        restrictionRepository.setPolicyItem(domainId, oid, value, userId);
        auditRepository.policiesUpdated(domainId, Collections.singleton(oid), userId, AuthUtils.getAuthenticatedUserName());
    }

    /**
     * Bulk form of setLockedOnClient: OIDs for which isOidExcludedFromGroupFinal is true are not
     * written, and one audit record covers the list.
     */
    public void setLockedOnClient(long domainId, List<String> oids, boolean value) {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        oids.stream()
                .filter(oid -> !isOidExcludedFromGroupFinal(oid))
                .forEach(oid -> restrictionRepository.setPolicyItem(domainId, oid, value, userId));

        auditRepository.policiesUpdated(domainId, new HashSet<>(oids),
                userId, AuthUtils.getAuthenticatedUserName());
    }

    /**
     * Writes the note as a pending change of the signed-in user for one domain and OID through the
     * note repository.
     */
    public void setSettingNote(long domainId, String oid, String note) {
        Objects.requireNonNull(oid);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        settingNoteRepository.setPolicyItem(domainId, oid, note, userId);

    }

    /**
     * Applies a set of imported settings to one domain inside one transaction. Values, locks and
     * notes go to their repositories as pending changes of the signed-in user, one audit record
     * lists the OIDs of values, locks and tables, and each table OID is then rewritten through
     * updateTableRows. updateTableRows is called directly on this object, so it runs in the same
     * transaction and writes one further audit record per table OID.
     */
    public void importPolicies(long domainId,
                               Map<String, String> values,
                               Map<String, Boolean> lockedOnClients,
                               Map<String, String> settingNotes,
                               Map<String, List<PolicyTableRow>> tableRows) {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        settingRepository.setPolicyItems(domainId, values, userId);

        restrictionRepository.setPolicyItems(domainId, lockedOnClients, userId);

        settingNoteRepository.setPolicyItems(domainId, settingNotes, userId);

        Set<String> oids = joinAsSet(values.keySet(), lockedOnClients.keySet(), tableRows.keySet());
        auditRepository.policiesUpdated(domainId, oids, userId, AuthUtils.getAuthenticatedUserName());

        // The ids of the imported rows are passed as the old row ids, so each imported row takes
        // the place of a row with the same id.
        tableRows.forEach((key, value) ->
                updateTableRows(domainId, key, value.stream().map(PolicyTableRow::getId).collect(Collectors.toList()),
                        value.toArray(new PolicyTableRow[0])));
    }

    /**
     * Resets both the value and the client lock of one OID for the signed-in user.
     */
    public void reset(long domainId, String oid) {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        reset(domainId, oid, true, true, userId);
    }

    /**
     * Resets one OID and every OID below it for a single domain. The user's pending values, locks
     * and table rows are deleted, and for each remaining distributed (FSPMS) row a NULL-valued row
     * of the user is added to shadow it. Each table gets the same delete-then-insert pair; the
     * delete comes first so the user holds no earlier rows for those OIDs when the NULL rows are
     * copied in. The audit receives every dictionary OID in the subtree, whether or not it had
     * stored rows.
     */
    @Override
    public void resetRecursively(long domainId, String oid) {
        Objects.requireNonNull(oid);

        treeRepository.getNodePath(domainId);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        //policy_settings
        dbOperations.update("DELETE FROM policy_settings " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        "   AND OID NOT IN (?, ?)" +
                        ") " +
                        "AND user_id = ?",
                domainId, oid, oid, "1.3.6.1.4.1.2213.11.1.14.4.2.1", "1.3.6.1.4.1.2213.11.1.14.4.2.15", userId
        );

        // LIKE takes every OID starting with the given string, and NOT REGEXP drops those where
        // the string is followed directly by a non-dot character, so for an OID a.b the set holds
        // a.b and a.b.c but not a.bc. The first placeholder is the current user as the new owner;
        // the last selects the FSPMS rows to copy. The two fixed OIDs are kept out of the settings
        // and restriction resets only, not out of the table-row reset.
        dbOperations.update("INSERT INTO policy_settings (domain_id, oid_id, user_id, value) " +
                        "SELECT domain_id , oid_id, ?, NULL " +
                        "FROM policy_settings " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        "   AND OID NOT IN (?, ?)" +
                        ") " +
                        "AND user_id = ?",
                userId, domainId,
                oid, oid, "1.3.6.1.4.1.2213.11.1.14.4.2.1", "1.3.6.1.4.1.2213.11.1.14.4.2.15", BuiltinUser.FSPMS.getUserId()
        );

        //restrictions
        dbOperations.update("DELETE FROM policy_restrictions " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        "   AND OID NOT IN (?, ?)" +
                        ") " +
                        "AND user_id = ?",
                domainId, oid, oid, "1.3.6.1.4.1.2213.11.1.14.4.2.1", "1.3.6.1.4.1.2213.11.1.14.4.2.15", userId
        );

        // Same NULL shadow copy for the lock flag, which lives in the final column.
        dbOperations.update("INSERT INTO policy_restrictions (domain_id, oid_id, user_id, final) " +
                        "SELECT domain_id , oid_id, ?, NULL " +
                        "FROM policy_restrictions " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        "   AND OID NOT IN (?, ?)" +
                        ") " +
                        "AND user_id = ?",
                userId, domainId,
                oid, oid, "1.3.6.1.4.1.2213.11.1.14.4.2.1", "1.3.6.1.4.1.2213.11.1.14.4.2.15", BuiltinUser.FSPMS.getUserId()
        );

        //table rows
        dbOperations.update("DELETE FROM policy_table_rows " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                domainId, oid, oid, userId
        );

        // Table rows keep their row_id in the copy, so each distributed row gets its own NULL
        // pending row.
        dbOperations.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) " +
                        "SELECT domain_id, oid_id, ?, row_id, NULL " +
                        "FROM policy_table_rows " +
                        "WHERE domain_id = ? " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                userId, domainId,
                oid, oid, BuiltinUser.FSPMS.getUserId()
        );

        // Lists the subtree's OIDs from the dictionary with the same LIKE and REGEXP pair, for the
        // audit record; the two fixed OIDs are included here.
        List<String> nestedOids = dbOperations.query("SELECT oid FROM oid_dictionary WHERE oid LIKE CONCAT(?, '%') AND oid NOT REGEXP CONCAT(?, '[^.]+')",
                (rs, i) -> rs.getString("oid"), oid, oid);

        // The last argument is false here and true in the force methods.
        auditRepository.policiesReset(domainId, nestedOids, userId, AuthUtils.getAuthenticatedUserName(), false);
    }

    /**
     * Resets only the value part of one OID: its setting and its table rows.
     */
    @Override
    public void resetValue(long domainId, String oid) {
        reset(domainId, oid, true, false, AuthUtils.getAuthenticatedUserId(dbOperations));
    }

    /**
     * Resets only the client lock flag of one OID.
     */
    @Override
    public void resetLockedOnClient(long domainId, String oid) {
        reset(domainId, oid, false, true, AuthUtils.getAuthenticatedUserId(dbOperations));
    }

    /**
     * Drops the user's pending note for one domain and OID through the note repository.
     */
    public void resetNote(long domainId, String oid) {
        Objects.requireNonNull(oid);

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        settingNoteRepository.resetItem(domainId, oid, userId);
    }

    /**
     * Shared body of reset, resetValue and resetLockedOnClient for one OID on one domain. A value
     * reset clears the pending setting through the repository and applies the
     * delete-then-NULL-copy pair to the OID's table rows, so scalar and table values of an OID are
     * reset together. A lock reset goes only to the restriction repository. One audit reset record
     * is written in each case, even if both flags were false.
     */
    private void reset(long domainId, String oid, boolean resetValue, boolean resetLockedOnClient, long userId) {
        Objects.requireNonNull(oid);

        treeRepository.getNodePath(domainId);

        // An OID absent from the dictionary gives a null id; the table-row statements then compare
        // oid_id with NULL, which matches no row.
        final Integer oidId = oidDictionary.getKey(oid);

        if (resetValue) {
            settingRepository.resetItem(domainId, oid, userId);

            dbOperations.update("DELETE FROM policy_table_rows " +
                    "WHERE domain_id = ? AND oid_id = ? AND user_id = ?", domainId, oidId, userId);

            dbOperations.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) " +
                            "SELECT domain_id, oid_id, ?, row_id, NULL " +
                            "FROM policy_table_rows " +
                            "WHERE domain_id = ? " +
                            "AND oid_id = ? " +
                            "AND user_id = ?",
                    userId, domainId, oidId, BuiltinUser.FSPMS.getUserId());
        }

        if (resetLockedOnClient) {
            restrictionRepository.resetItem(domainId, oid, userId);
        }

        auditRepository.policiesReset(domainId, Collections.singleton(oid), userId, AuthUtils.getAuthenticatedUserName(), false);
    }

    /**
     * For every domain below this one, shadows the distributed entries of one OID with NULL
     * pending rows of the signed-in user; settings and locks are handed to their repositories with
     * the node path, and table rows are handled here. The domain itself is not touched: LIKE path
     * + '_%' needs at least one more character, so 1/5/ matches 1/5/9/ but not itself. An OID
     * absent from the dictionary returns with no change and no audit.
     */
    public void force(long domainId, String oid) {
        Objects.requireNonNull(oid);
        final String nodePath = treeRepository.getNodePath(domainId);
        final Integer oidId = oidDictionary.getKey(oid);

        if (oidId == null) {
            return;
        }

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        settingRepository.force(nodePath, oid, userId);
        restrictionRepository.force(nodePath, oid, userId);

        dbOperations.update("DELETE FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id = ? AND user_id = ?",
                nodePath, oidId, userId);

        dbOperations.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) " +
                        "SELECT domain_id, oid_id, ?, row_id, NULL " +
                        "FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id = ? AND user_id = ?",
                userId, nodePath, oidId, BuiltinUser.FSPMS.getUserId()
        );

        auditRepository.policiesReset(domainId, Collections.singleton(oid), userId, AuthUtils.getAuthenticatedUserName(), true);
    }

    /**
     * Does what force does, for the OID and every OID below it, using the same LIKE and NOT REGEXP
     * selection as resetRecursively, with all three tables handled directly in SQL. No dictionary
     * check is made first, and no OID of the subtree is excluded.
     */
    public void forceRecursively(long domainId, String oid) {
        Objects.requireNonNull(oid);
        final String nodePath = treeRepository.getNodePath(domainId);
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        //policy_settings
        dbOperations.update("DELETE FROM policy_settings " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                nodePath, oid, oid, userId
        );

        // Descendant domains only, through the '_%' suffix, and one NULL row of the current user
        // per distributed FSPMS row, as in force.
        dbOperations.update("INSERT INTO policy_settings (domain_id, oid_id, user_id, value) " +
                        "SELECT domain_id , oid_id, ?, NULL " +
                        "FROM policy_settings " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                userId, nodePath,
                oid, oid, BuiltinUser.FSPMS.getUserId()
        );

        //restrictions
        dbOperations.update("DELETE FROM policy_restrictions " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                nodePath, oid, oid, userId
        );

        dbOperations.update("INSERT INTO policy_restrictions (domain_id, oid_id, user_id, final) " +
                        "SELECT domain_id , oid_id, ?, NULL " +
                        "FROM policy_restrictions " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                userId, nodePath, oid, oid, BuiltinUser.FSPMS.getUserId()
        );

        //table rows
        dbOperations.update("DELETE FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                nodePath, oid, oid, userId
        );

        dbOperations.update("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) " +
                        "SELECT domain_id, oid_id, ?, row_id, NULL " +
                        "FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id IN (" +
                        "   SELECT id FROM oid_dictionary " +
                        "   WHERE oid LIKE CONCAT(?, '%') " +
                        "   AND oid NOT REGEXP CONCAT(?, '[^.]+') " +
                        ") " +
                        "AND user_id = ?",
                userId, nodePath, oid, oid, BuiltinUser.FSPMS.getUserId()
        );

        // The audit lists every dictionary OID in the subtree and flags the reset as forced.
        List<String> nestedOids = dbOperations.query("SELECT oid FROM oid_dictionary WHERE oid LIKE CONCAT(?, '%') AND oid NOT REGEXP CONCAT(?, '[^.]+')",
                (rs, i) -> rs.getString("oid"), oid, oid);

        auditRepository.policiesReset(domainId, nestedOids, userId, AuthUtils.getAuthenticatedUserName(), true);
    }

    /**
     * Adds table rows as the signed-in user's pending change. If the repository throws
     * AlreadyExistsException, the audit call is never reached. An empty rows array still goes to
     * the repository but leaves no audit record.
     */
    @Override
    public void addTableRows(long domainId, String oid,
                             PolicyTableRow... rows) throws AlreadyExistsException {
        tableRowRepository.addTableRows(domainId, oid, rows);
        if (rows.length > 0)
            auditRepository.policiesUpdated(domainId, Collections.singleton(oid), AuthUtils.getAuthenticatedUserId(dbOperations), AuthUtils.getAuthenticatedUserName());
    }

    /**
     * Returns the primary key of the user's own pending row with the given row id; distributed
     * rows, stored under the FSPMS user, are not searched.
     */
    @Override
    @Transactional(readOnly = true)
    public long getDbRowId(long domainId, String oid, String rowId) {
        final Integer oidId = oidDictionary.getKey(oid);
        final Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        return queryForLong(dbOperations, "SELECT id FROM policy_table_rows WHERE domain_id = ? AND user_id = ? AND oid_id = ? AND row_id = ?",
                domainId, userId, oidId, rowId);
    }

    /**
     * Replaces the rows named in oldRowIds by newRows through the repository and records one
     * update, whether or not anything was passed.
     */
    @Override
    public void updateTableRows(long domainId, String oid, Collection<String> oldRowIds,
                                PolicyTableRow... newRows) {
        tableRowRepository.updateTableRows(domainId, oid, oldRowIds, newRows);
        auditRepository.policiesUpdated(domainId, Collections.singleton(oid), AuthUtils.getAuthenticatedUserId(dbOperations), AuthUtils.getAuthenticatedUserName());
    }

    /**
     * Resets the listed rows through the repository and records a non-forced reset for the OID.
     */
    @Override
    public void resetTableRows(long domainId, String oid, String... rowIds) {
        tableRowRepository.resetTableRows(domainId, oid, rowIds);
        auditRepository.policiesReset(domainId, Collections.singleton(oid),
                AuthUtils.getAuthenticatedUserId(dbOperations), AuthUtils.getAuthenticatedUserName(), false);
    }

    /**
     * Row-level force: for every domain below this one, the signed-in user's pending rows with the
     * listed ids are deleted, and NULL rows are copied from the distributed rows with those ids.
     * Ids are validated before any lookup, so an invalid id fails even when the OID is unknown. An
     * empty id list or an unknown OID returns with no change and no audit.
     */
    public void forceTableRows(long domainId, String oid, String... rowIds) {
        Objects.requireNonNull(oid);

        Objects.requireNonNull(rowIds);
        Arrays.stream(rowIds).forEach(PolicyTableRow::requireValidRowId);

        if (rowIds.length == 0) {
            return;
        }

        final String nodePath = treeRepository.getNodePath(domainId);
        final Integer oidId = oidDictionary.getKey(oid);

        if (oidId == null) {
            return;
        }

        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);

        // One parameter set per row id, in placeholder order: path, OID id, user id, row id.
        dbOperations.batchUpdate("DELETE FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id = ? AND user_id = ? AND row_id = ?",
                Arrays.stream(rowIds).map(rowId -> new Object[]{nodePath, oidId, userId, rowId}).collect(Collectors.toList())
        );

        // Here the current user id comes first as the owner of the inserted rows, and the FSPMS id
        // selects the distributed rows to copy.
        dbOperations.batchUpdate("INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) " +
                        "SELECT domain_id, oid_id, ?, row_id, NULL " +
                        "FROM policy_table_rows " +
                        "WHERE domain_id IN (SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                        "AND oid_id = ? AND user_id = ? AND row_id = ?",
                Arrays.stream(rowIds).map(rowId -> new Object[]{userId, nodePath, oidId, BuiltinUser.FSPMS.getUserId(), rowId}).collect(Collectors.toList())
        );

        auditRepository.policiesReset(domainId, Collections.singleton(oid), userId, AuthUtils.getAuthenticatedUserName(), true);
    }

    /**
     * Publishes the signed-in user's pending edits. Validation runs first and throws
     * PolicyValidationException before anything is written. Each repository then distributes its
     * part and is given the shared domainIdsToAffectedOidsMap to fill, and that map decides whose
     * policy counters rise. The checkpoint, audit log lines, counter event and listener
     * notification run only after commit, so a rollback leaves none of them behind.
     */
    @Override
    public void distribute() throws PolicyValidationException {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        final String userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);

        // Domains where the user overrides this fixed OID, by value or by lock, are collected for
        // the validator.
        Set<Long> overriddenPmsAddressDomains = getCustomSettingOverrideDomains(userId, userDomainNodePath, "1.3.6.1.4.1.2213.11.1.14.4.2.1");

        validateChangedPolicies(userId, userDomainNodePath, overriddenPmsAddressDomains);

        // Collects setting, lock and table-row changes for the audit.policy log; the lines are
        // only written in the after-commit callback.
        final PolicyAuditLogger policyAuditLogger = new PolicyAuditLogger(AuthUtils.getAuthenticatedUserName(), auditLogger);

        final Map<Long, Set<String>> domainIdsToAffectedOidsMap = new HashMap<>();

        policyAuditLogger.addPolicyChanges(
                settingRepository.distribute(userId, userDomainNodePath, domainIdsToAffectedOidsMap));

        policyAuditLogger.addPolicyChanges(
                restrictionRepository.distribute(userId, userDomainNodePath, domainIdsToAffectedOidsMap));

        policyAuditLogger.addPolicyChanges(
                tableRowRepository.distributeTableRows(userId, userDomainNodePath, domainIdsToAffectedOidsMap));

        // Note changes go into the policy audit only when some setting, lock or table row changed
        // too, and always into the separate audit.notes log.
        final PolicyAuditCollector notesChanges = settingNoteRepository.distribute(userId, userDomainNodePath, domainIdsToAffectedOidsMap);

        if (!policyAuditLogger.isEmpty()) {
            policyAuditLogger.addPolicyChanges(notesChanges);
        }

        final PolicyAuditLogger notesAuditLogger = new PolicyAuditLogger(AuthUtils.getAuthenticatedUserName(), "audit.notes");
        notesAuditLogger.addPolicyChanges(notesChanges);

        // Records the distribution in the audit table inside the same transaction as the changes.
        auditRepository.policiesDistributed(userId);

        // Runs before commit, so the counter updates are part of this transaction; the returned
        // map holds the counters as read before the increase.
        final Map<Long, String> hostIdToPolicyCounter = increasePolicyCounters(domainIdsToAffectedOidsMap);

        runAfterCommit(() -> {
            dbOperations.checkpointSync();
            policyAuditLogger.logPolicyChanges();
            notesAuditLogger.logPolicyChanges();
            firePolicyCountersUpdatedEvent(hostIdToPolicyCounter);
            fireHostPoliciesModifiedEvent();
        });

    }

    /**
     * Returns the ids of domains for which the repositories report a pending value or lock
     * override of one OID under the user's domain path. An OID with neither gives an empty set.
     */
    private Set<Long> getCustomSettingOverrideDomains(long userId, String userDomainNodePath, String settingOid) {
        Map<Long, String> addressValueOverrides = settingRepository.getPolicyItemOverrides(Collections.singleton(settingOid), userId, userDomainNodePath).get(settingOid);
        Set<Long> pmsAddressOverriddenDomains = new HashSet<>();
        if (addressValueOverrides != null) {
            pmsAddressOverriddenDomains.addAll(addressValueOverrides.keySet());
        }
        Map<Long, Boolean> lockedOnClientOverrides = restrictionRepository.getPolicyItemOverrides(Collections.singleton(settingOid), userId, userDomainNodePath).get(settingOid);
        if (lockedOnClientOverrides != null) {
            pmsAddressOverriddenDomains.addAll(lockedOnClientOverrides.keySet());
        }
        return pmsAddressOverriddenDomains;
    }

    /**
     * Runs the same validation as distribute, on the same inputs, without distributing anything.
     */
    public void validateChangedPolicies() throws PolicyValidationException {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        String userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);
        Set<Long> overriddenPmsAddressDomains = getCustomSettingOverrideDomains(userId, userDomainNodePath, "1.3.6.1.4.1.2213.11.1.14.4.2.1");

        validateChangedPolicies(userId, userDomainNodePath, overriddenPmsAddressDomains);
    }

    /**
     * The validator receives getDomainPolicies as a function and calls it per domain, on this
     * object and so within the current transaction.
     */
    private void validateChangedPolicies(long userId, String userDomainNodePath, Set<Long> overriddenPmsAddressDomains) {
        AssertUtils.checkParam(userId != BuiltinUser.FSPMS.getUserId(),
                "User is required to distribute policies");

        changesValidator.validate(userId, userDomainNodePath, domainId -> getDomainPolicies(domainId),
                overriddenPmsAddressDomains);
    }

    /**
     * Handles a MIB update for one product. Counters rise for hosts below the root domain that
     * report the OID formed by appending .2.4 to the product OID, or that have no MIB version
     * rows. After commit the update is logged by MIB name, and both events fire.
     */
    @EventListener(MibUpdatedEvent.class)
    public void onMibsUpdated(MibUpdatedEvent event) {
        final String productOid = event.getProductOid();
        final Map<Long, String> hostIdToPolicyCounter = increasePolicyCounters(productOid);

        runAfterCommit(() -> {
                    // When no MIB node is found for the product OID, the OID itself is logged.
                    auditLogger.info("{} MIB has been updated, policy counters for all hosts having this component have been increased",
                            mibsSupplier.get().getOptionalNode(MibNode.class, productOid, -1)
                                    .map(MibNode::getName).orElse(productOid));
                    firePolicyCountersUpdatedEvent(hostIdToPolicyCounter);
                    fireHostPoliciesModifiedEvent();
                }
        );
    }

    /**
     * Raises counters for every non-root domain that has no mib_versions row. The query also
     * returns non-host domains, but the HostSelector overload keeps only HOST rows with a counter.
     * That overload fires its own events after commit, so this handler adds only a log line.
     */
    @EventListener(CosmosSchemaUpdatedEvent.class)
    public void onCosmosSchemaUpdated() {
        // domain ids with no record in mib_versions table represent 14.x hosts
        final List<Long> domainIds = dbOperations.queryForList("SELECT id FROM domain_tree WHERE parent_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM mib_versions  WHERE domain_id = domain_tree.id)", Long.class);
        // The lambda serves as the HostSelector: it feeds each queried id to the consumer that
        // increasePolicyCounters passes in.
        increasePolicyCounters(selection -> domainIds.forEach(selection::addHost));

        runAfterCommit(() -> {
                    auditLogger.info("Policy schema has been updated, policy counters for all 14.x hosts have been increased");
                }
        );
    }

    /**
     * Raises counters for hosts tied to the Product.POLICY_MANAGER_PROXY OID, as onMibsUpdated
     * does for its product, and fires both events after commit without a log line.
     */
    @EventListener(OutdatedVirusDbPeriodUpdatedEvent.class)
    public void onOutdatedAgeUpdated() {
        final Map<Long, String> hostIdToPolicyCounter = increasePolicyCounters(Product.POLICY_MANAGER_PROXY.getProductOid());

        runAfterCommit(() -> {
                    firePolicyCountersUpdatedEvent(hostIdToPolicyCounter);
                    fireHostPoliciesModifiedEvent();
                }
        );
    }

    /**
     * Starts from the root domain; if the root is not a HOST node it is handled as a composite, so
     * every host beneath it is considered.
     */
    private Map<Long, String> increasePolicyCounters(String productOid) {
        return increasePolicyCounters(asMap(entry(domainTree.getRootDomainId(), asSet(productOid + ".2.4"))));
    }

    /**
     * Turns affected OIDs per domain into counter increases. The OIDs first become MIB version
     * OIDs. Hosts among the listed domains are checked directly, and other domains through the
     * hosts below their path. Each selected host's counter is then increased in the database, and
     * hosts with a NULL counter are never selected here. The returned map pairs each selected host
     * with its counter as read before the increase.
     */
    private Map<Long, String> increasePolicyCounters(Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        // the key of the maps are host IDs and composite IDs.
        final Map<Long, Set<String>> domainIdsToMibVersionOidsMap = getDomainIdsToMibVersionOidsMap(domainIdsToAffectedOidsMap);

        // Only an empty input map ends here; a domain whose OIDs yield no MIB version OID goes on
        // with an empty set.
        if (domainIdsToMibVersionOidsMap.isEmpty()) {
            return Collections.emptyMap();
        }

        // host ids mapped to their current policy counters
        final Map<Long, String> oldPolicyCountersPerHostIds = new HashMap<>();
        final Set<String> compositePaths = new HashSet<>();

        // The id collection is passed apart from the SQL, under its parameter name, so the
        // splitter binds the possibly large id set itself; each row is sorted into hosts or
        // composite paths.
        querySplitter.query(
                "SELECT id, policy_counter, parent_id, node_path, node_type = 'HOST' AS is_host " +
                        "FROM domain_tree " +
                        "WHERE id IN (:domainIds)",
                "domainIds", domainIdsToMibVersionOidsMap.keySet(),
                rs -> {
                    final String policyCounter = rs.getString("policy_counter");
                    final boolean isHost = rs.getBoolean("is_host");

                    //do not increase any counter if it doesnt exist
                    if (isHost && policyCounter != null) {
                        final long hostId = rs.getLong("id");

                        oldPolicyCountersPerHostIds.put(hostId, policyCounter);
                    } else if (!isHost) {
                        final String nodePath = rs.getString("node_path");

                        // Composites are kept by path, and getHostsWithInheritedPolicies turns the
                        // path back into an id to find that domain's OIDs.
                        compositePaths.add(nodePath);
                    }
                });

        Map<Long, String> hostIdToPolicyCounter = new HashMap<>();
        // Both helpers write into the same map, so a host reached directly and through a composite
        // appears once, with the same counter read in this transaction.
        getHostsWithPolicies(domainIdsToMibVersionOidsMap, oldPolicyCountersPerHostIds, hostIdToPolicyCounter);

        getHostsWithInheritedPolicies(domainIdsToMibVersionOidsMap, compositePaths, hostIdToPolicyCounter);

        // Writes the increased counters to the database; hostIdToPolicyCounter itself keeps the
        // old values.
        updatePolicyCounters(hostIdToPolicyCounter);

        return hostIdToPolicyCounter;
    }

    /**
     * Expands each OID through the export customization's map from source OIDs to generated table
     * OIDs, where an OID without an entry stands for itself. Each result is mapped to its MIB
     * version OID, and those without one are dropped. The set removes duplicates, so OIDs sharing
     * a MIB version OID give one entry.
     */
    private Map<Long, Set<String>> getDomainIdsToMibVersionOidsMap(Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final Map<Long, Set<String>> domainIdsToMibVersionOidsMap = new HashMap<>();
        final Map<String, List<String>> sourceOidToGeneratedTableOids = exportCustomization.getSourceOidToGeneratedTableOids();
        domainIdsToAffectedOidsMap.forEach((domainId, oids) -> {
            final Set<String> mibVersionOids = oids.stream()
                    .flatMap(oid -> sourceOidToGeneratedTableOids.getOrDefault(oid, Collections.singletonList(oid)).stream())
                    .map(Oid::getMibVersionOid)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            domainIdsToMibVersionOidsMap.put(domainId, mibVersionOids);
        });
        return domainIdsToMibVersionOidsMap;
    }

    /**
     * Keeps a host only if its status table has a non-empty value for one of its MIB version OIDs,
     * or if it has no mib_versions row at all. One query runs per host; each host here came from
     * the map's key set, so its OID set is present.
     */
    private void getHostsWithPolicies(Map<Long, Set<String>> domainIdsToAffectedOidsMap, Map<Long, String> oldPolicyCountersPerHostIds, Map<Long, String> newPolicyCountersPerHostIds) {
        oldPolicyCountersPerHostIds.forEach((hostId, value) -> {
            final Set<String> oids = domainIdsToAffectedOidsMap.get(hostId);

            final List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());

            final boolean needsPolicyCounterIncrement =
                    namedParameterJdbcOperations.queryForObject("SELECT EXISTS (" +
                                    "SELECT 1 FROM status " +
                                    "WHERE domain_id = :hostId " +
                                    "AND oid_id IN (:oid_ids) " +
                                    "AND value <> ''" +
                                    ") " +
                                    "OR NOT EXISTS (" +
                                    "SELECT 1 FROM mib_versions  " +
                                    "WHERE domain_id = :hostId" +
                                    ")",
                            FCollections.asMap(entry("hostId", hostId),
                                    entry("oid_ids", FCollections.normalizeNullOrEmptyToNull(oidIds))),
                            Boolean.class);

            if (needsPolicyCounterIncrement) {
                newPolicyCountersPerHostIds.put(hostId, value);
            }
        });
    }

    /**
     * For each composite path, adds every HOST below it that has a counter and either reports a
     * non-empty status value for the composite's MIB version OIDs or has no mib_versions row. LIKE
     * path% also matches the composite itself, which the node_type test removes.
     */
    private void getHostsWithInheritedPolicies(Map<Long, Set<String>> domainIdsToAffectedOidsMap, Set<String> compositePaths, Map<Long, String> policyCountersPerHostIds) {
        compositePaths.forEach(compositePath -> {
            final long compositeId = DomainTreeImplUtils.getDomainIdFromNodePath(compositePath);
            final Set<String> oids = domainIdsToAffectedOidsMap.get(compositeId);
            final List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());

            namedParameterJdbcOperations.query(
                    // collect all hosts under the composite that report the affected oids
                    // or that do not have a record in mib_versions table (14.x hosts)
                    "SELECT id, policy_counter " +
                            "FROM domain_tree " +
                            "WHERE node_path LIKE CONCAT (:composite_path, '%') " +
                            "AND node_type = 'HOST' " +
                            "AND policy_counter IS NOT NULL " +
                            "AND (EXISTS (" +
                            "SELECT 1 FROM status " +
                            "WHERE value <> '' " +
                            "AND oid_id IN (:oid_ids) " +
                            "AND domain_id = domain_tree.id" +
                            ") " +
                            "OR NOT EXISTS (" +
                            "SELECT 1 FROM mib_versions " +
                            "WHERE domain_id = domain_tree.id" +
                            "))",
                    FCollections.asMap(entry("composite_path", compositePath),
                            entry("oid_ids", FCollections.normalizeNullOrEmptyToNull(oidIds))),

                    (RowCallbackHandler) rs -> {
                        final long hostId = rs.getLong("id");
                        final String policyCounter = rs.getString("policy_counter");

                        policyCountersPerHostIds.put(hostId, policyCounter);
                    });
        });
    }

    /**
     * Raises the counters of explicitly selected hosts. Selected ids count only if they are HOST
     * rows with a counter; each is increased once, and both events fire after commit with the
     * counters as read before the increase.
     */
    public void increasePolicyCounters(HostSelector hostSelector) {
        Objects.requireNonNull(hostSelector);

        Set<Long> hostIds = new HashSet<>();
        hostSelector.addHostsTo(hostIds::add);

        Map<Long, String> hostIdToPolicyCounter = new HashMap<>();
        namedParameterJdbcOperations.query(
                "SELECT id, policy_counter " +
                        "FROM domain_tree " +
                        "WHERE node_type = 'HOST' " +
                        "AND policy_counter IS NOT NULL " +
                        "AND id IN (:hostIds)",
                FCollections.asMap(entry("hostIds", FCollections.normalizeNullOrEmptyToNull(hostIds))),
                (RowCallbackHandler) resultSet ->
                        hostIdToPolicyCounter.put(resultSet.getLong("id"), resultSet.getString("policy_counter")));

        updatePolicyCounters(hostIdToPolicyCounter);
        runAfterCommit(() -> {
                    firePolicyCountersUpdatedEvent(hostIdToPolicyCounter);
                    fireHostPoliciesModifiedEvent();
                }
        );
    }

    /**
     * Each entry becomes one UPDATE with the increased counter and the host id, in placeholder
     * order; the updater is created with a split size of 10000 and runs everything in batchUpdate.
     */
    private void updatePolicyCounters(Map<Long, String> policyCountersPerHostIds) {
        final JdbcBatchUpdater updater = JdbcBatchUpdaters.createSplittingUpdater(dbOperations,
                "UPDATE domain_tree " +
                        "SET policy_counter = ? " +
                        "WHERE id = ?",
                10000);

        policyCountersPerHostIds.forEach((key, value) -> updater.addArgs(PolicyCounterUtils.increasePolicyCounter(value), key));

        updater.batchUpdate();
    }

    @Override
    public void addHostPoliciesModifiedListener(HostPoliciesModifiedEvenListener listener) {
        // A listener added here receives every later call of fireHostPoliciesModifiedEvent.
        hostPoliciesModifiedEventListeners.add(listener);
    }

    /**
     * Published through Spring's event publisher to the PolicyCountersUpdatedEvent listeners;
     * every caller here invokes it from an after-commit callback.
     */
    private void firePolicyCountersUpdatedEvent(Map<Long, String> hostIdsToCounter) {
        eventPublisher.publishEvent(new PolicyCountersUpdatedEvent(hostIdsToCounter));
    }

    /**
     * Notifies listeners of each host whose stored counter is ahead of the one it reports. The
     * query covers every domain with a counter, not only those just changed. A host counts when
     * its status value for one fixed OID is blank as judged by isBlank, or when
     * PolicyCounterUtils.greater finds the stored counter larger; hosts without an identity are
     * left out. All listeners get the same map of host identity to stored counter, and with no
     * listeners the query is skipped.
     */
    @VisibleForTesting
    void fireHostPoliciesModifiedEvent() {
        if (!hostPoliciesModifiedEventListeners.isEmpty()) {
            Map<String, String> hostIdentityToCounter = new HashMap<>();
            dbOperations.query("SELECT host_identity, policy_counter, status.value " +
                            "FROM domain_tree " +
                            "LEFT JOIN status " +
                            "ON status.domain_id = domain_tree.id " +
                            "AND oid_id=? " +
                            "WHERE policy_counter IS NOT NULL",
                    (RowCallbackHandler) rs -> {
                        String policyCounter = rs.getString("policy_counter");
                        String policyCounterOnHost = rs.getString("value");

                        boolean policyCounterUpdated = isBlank(policyCounterOnHost) || greater(policyCounter, policyCounterOnHost);

                        String host_identity = rs.getString("host_identity");
                        if (policyCounterUpdated && !isBlank(host_identity)) {
                            hostIdentityToCounter.put(host_identity, policyCounter);
                        }
                    }, oidDictionary.getKey("1.3.6.1.4.1.2213.11.2.14.5"));

            for (HostPoliciesModifiedEvenListener listener : hostPoliciesModifiedEventListeners) {
                listener.policiesModified(hostIdentityToCounter);
            }
        }
    }

    /**
     * Domains where the signed-in user has pending settings, locks or table rows; notes are
     * handled by getDomainsWithChangedNotes.
     */
    @Override
    @Transactional(readOnly = true)
    public Set<Domain> getDomainsWithChangedPolicies() {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        AssertUtils.checkParam(userId != BuiltinUser.FSPMS.getUserId());

        final Set<Domain> domains = new HashSet<>();

        domains.addAll(settingRepository.queryDomainsWithUserChangesInPolicies(userId));
        domains.addAll(restrictionRepository.queryDomainsWithUserChangesInPolicies(userId));

        queryDomainsWithUserChangesInPolicies("policy_table_rows", domains, userId);

        return domains;
    }

    public Set<Domain> getDomainsWithChangedNotes() {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        AssertUtils.checkParam(userId != BuiltinUser.FSPMS.getUserId());

        return new HashSet<>(settingNoteRepository.queryDomainsWithUserChangesInPolicies(userId));
    }

    /**
     * Loads full Domain objects for every domain that has at least one row of the user in
     * tableName. tableName is placed into the SQL text rather than bound; the only caller passes a
     * literal. The LEFT JOINs keep domains that lack connection info, properties or an operating
     * system row.
     */
    private void queryDomainsWithUserChangesInPolicies(String tableName, Set<Domain> domains, Long userId) {
        final DomainListBuilder builder = new DomainListBuilder();
        dbOperations.query(
                "SELECT domain_tree.id, " +
                        "node_path, " +
                        "node_type, " +
                        "name, " +
                        "comment, " +
                        "host_identity, " +
                        "last_connection_time, " +
                        "policy_counter, " +
                        "external_reference, " +
                        "display_name, " +
                        "platform, " +
                        "version, " +
                        "platform_type, " +
                        "architecture, " +
                        "distribution " +
                        "FROM domain_tree " +
                        "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id " +
                        "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id " +
                        "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id " +
                        "WHERE EXISTS ("
                        + "SELECT domain_id FROM " + tableName + " " +
                        "WHERE domain_tree.id = " + tableName + ".domain_id AND user_id = ?)", builder, userId);

        domains.addAll(builder.getDomains());
    }

    /**
     * Drops all pending changes of the signed-in user in the four repositories and records the
     * discard; calls by the FSPMS user are refused.
     */
    @Override
    public void discard() {
        final Long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        // userId is a boxed Long here, so the FSPMS check uses equals rather than reference
        // comparison.
        AssertUtils.checkParam(!userId.equals(BuiltinUser.FSPMS.getUserId()));

        settingRepository.discard(userId);
        restrictionRepository.discard(userId);
        settingNoteRepository.discard(userId);
        tableRowRepository.discard(userId);

        auditRepository.policiesDiscarded(userId);
    }

    /**
     * Ids of domains holding a pending value, lock or table-row override visible to the user,
     * found by calling getOverriddenPolicies with no OIDs; notes and audit items do not count.
     */
    public Set<Long> getDomainsWithModifiedPolicies() {
        final long userId = AuthUtils.getAuthenticatedUserId(dbOperations);
        AssertUtils.checkParam(userId != BuiltinUser.FSPMS.getUserId());

        Set<Long> domainIds = new HashSet<>();

        Map<String, OverriddenLeafSettings> overriddenPolicies = getOverriddenPolicies();
        overriddenPolicies.forEach((oid, settings) -> {
            domainIds.addAll(settings.getSettingValueOverrides().keySet());
            domainIds.addAll(settings.getLockedOnClientOverrides().keySet());
            domainIds.addAll(settings.getTableRowOverrides().keySet());
        });

        return domainIds;
    }

    /**
     * Builds the signed export of one domain's policy. A domain id of -1 gets an initial export,
     * signed with the key of the signed-in user's domain and carrying empty effective policies.
     * Any other domain is signed with its own key and carries effective policies built from
     * getDomainPolicies. Its product versions come from its MIB version map, fetched once here
     * because the method reference evaluates getTreeMibVersions immediately.
     */
    @Override
    public PolicyExport exportPolicy(Domain domain, String policyCounter) {
        final PolicyExport.Builder builder = PolicyExport.Builder.policyExportFor(domain)
                .policyCounter(policyCounter)
                .exportCustomizer(exportCustomization)
                .mibs(mibsSupplier.get())
                .defaultSettings(cosmosSchemaSupplier.get().getDefaultSettings())
                .productEdition(getProduct(domain));

        long domainId = domain.getId();
        if (domainId == -1L) {
            builder.signer(FspmsSignatureUtils.createFspmsSigner(managementKeys, AuthUtils.getAuthenticatedUserDomainId(dbOperations)))
                    .effectivePolicies(EffectivePolicies.emptyEffectivePolicies())
                    .initialPolicy(true);

        } else {
            builder.signer(FspmsSignatureUtils.createFspmsSigner(managementKeys, domainId))
                    .effectivePolicies(effectivePolicies(getDomainPolicies(domainId)))
                    .productOidToProductVersionMap(mibVersionRepository.getTreeMibVersions(domainId)::get);
        }
        return builder.build();
    }

    /**
     * Resolves the product edition only for HOST domains, from the product id status value: first
     * the value carried in the Domain, then, unless the id is -1, the value stored in domainTree.
     * A missing value gives null. Any IllegalArgumentException while resolving also gives null,
     * including the NumberFormatException from a non-numeric id.
     */
    private ProductEdition getProduct(Domain domain) {
        if (domain.getType() == DomainNodeType.HOST) {
            final String productId = Optional.ofNullable(domain.getStatusInfo("windows.secl.subscriptions.product_id")).orElseGet(() ->
                    domain.getId() == -1 ? null :
                            domainTree.getStatusInfo(domain.getId(), Collections.singleton("windows.secl.subscriptions.product_id"))
                                    .get("windows.secl.subscriptions.product_id"));
            try {
                return productId != null ? resolveEnum(Integer.parseInt(productId), ProductEdition.class) : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

}
