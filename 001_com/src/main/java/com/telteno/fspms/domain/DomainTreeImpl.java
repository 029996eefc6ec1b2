/*
 * Stores a tree of composite domains ('DOM' rows) and hosts in the domain_tree table, where each
 * row's node_path is its parent's path plus its own id and a '/'. Read methods stream the tree,
 * changes since a revision, status values or new hosts into serializers, filtered to the
 * authenticated user's subtree by a node_path prefix. Write methods (add, update, delete, move,
 * initDomainTree, updateRevision*) draw a new DOMAIN_TREE_REVISION value and stamp touched rows
 * with it. Deletions are also logged in deleted_domains, so getTreeChanges can report rows changed
 * or removed after a client's base revision. Hosts whose parent_id is NULL are "new hosts": the
 * tree queries leave them out, and only getNewHosts and getNewHostCount report them.
 */
package com.telteno.fspms.domain;

import com.telteno.common.db.JdbcUtils;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.status.StatusUpdater;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.BaseRevisionExpiredException;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainNodeType;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DuplicateIdentityException;
import com.telteno.fspms.api.domain.FilteringCondition;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.domain.NewHostsReader;
import com.telteno.fspms.api.domain.operation.AddDomains;
import com.telteno.fspms.api.domain.operation.MoveDomains;
import com.telteno.fspms.api.domain.operation.UpdateDomains;
import com.telteno.fspms.api.users.User;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.policy.PolicyCounterUtils;
import com.telteno.fspms.service.db.SequenceRepository;
import com.telteno.fspms.service.db.SequenceRepository.Sequence;
import com.telteno.fspms.status.HostsStatusSerializer;
import com.telteno.fspms.users.BuiltinUser;
import com.telteno.fspms.users.UserSessionExpiredEvent;
import com.google.common.collect.Maps;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Provider;

import org.apache.commons.collections4.BidiMap;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.account.NodePathUtils.createChildNodePath;
import static com.telteno.common.account.NodePathUtils.createNodePath;
import static com.telteno.common.account.NodePathUtils.extractIdsAsList;
import static com.telteno.common.account.NodePathUtils.isRoot;
import static com.telteno.common.db.JdbcUtils.queryForLong;
import static com.telteno.common.lang.AssertUtils.checkParam;
import static com.telteno.common.lang.StringUtils.normalizeNullToEmpty;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.getHashMapCapacity;
import static com.telteno.common.util.FCollections.joinAsList;
import static com.telteno.common.util.FCollections.normalizeNullOrEmptyToNull;
import static com.telteno.common.util.ResourceUtils.getResourceString;
import static com.telteno.commons.java.spring.transaction.TransactionExtensionsKt.runAfterCommit;
import static com.telteno.fspms.domain.DomainTreeImplUtils.getDomainIdFromNodePath;
import static com.telteno.fspms.domain.DomainTreeImplUtils.getDomainIdFromNodePathAsLong;
import static com.telteno.fspms.domain.DomainTreeImplUtils.getParentDomainIdFromNodePathAsLong;

@Service("domainTree")
@Transactional
public class DomainTreeImpl implements DomainTree, ApplicationEventPublisherAware {

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms, the base for both autoremoval defaults.
     */
    private static final long MILLISECONDS_IN_A_WEEK = TimeUnit.DAYS.toMillis(7);

    /**
     * Keys under which the autoremoval settings are kept through dbOperations' PMS properties.
     */
    private static final String AUTOREMOVAL_ENABLED = "fspms.autoremoval.enabled";
    private static final String DISCONNECTION_AGE = "fspms.autoremoval.disconnectionAge";
    private static final String REMOVAL_DELAY = "fspms.autoremoval.removalDelay";

    private static final boolean DEFAULT_AUTOREMOVAL_ENABLED = false;
    private static final long DEFAULT_DISCONNECTION_AGE = MILLISECONDS_IN_A_WEEK;
    /**
     * Three weeks, 1,814,400,000 ms, used when no removal delay has been stored.
     */
    private static final long DEFAULT_REMOVAL_DELAY = MILLISECONDS_IN_A_WEEK * 3;

    private final DbOperations dbOperations;
    /**
     * Taken once in the constructor. getKey turns an oid string into the integer oid_id used in
     * SQL, and get turns a stored oid_id back into its string when rows are read.
     */
    private final BidiMap<Integer, String> oidDictionary;
    private final SequenceRepository sequenceRepository;
    private final DomainTreeRepository treeRepository;
    /**
     * A provider rather than an instance, so updateStatus obtains the StatusUpdater on each call
     * instead of at construction.
     */
    private final Provider<StatusUpdater> statusUpdaterProvider;

    /**
     * Runs the queries whose IN list is a caller-supplied id collection: getRemovalCandidates,
     * both lookups in move, queryStatusInfo and queryHostsWithoutStatus. It reaches the
     * named-parameter operations through a method reference, so they are fetched when a query
     * runs.
     */
    private final NamedParameterQuerySplitter querySplitter;

    /**
     * Not final because Spring injects it through setApplicationEventPublisher after construction.
     * delete, move and setDisconnectionAge use it, so it must be set before they run.
     */
    private ApplicationEventPublisher eventPublisher;

    public DomainTreeImpl(DbOperations dbOperations, OidRepository oidRepository,
            SequenceRepository sequenceRepository, DomainTreeRepository treeRepository,
            Provider<StatusUpdater> statusUpdaterWithoutCallback) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.sequenceRepository = sequenceRepository;
        this.treeRepository = treeRepository;
        this.statusUpdaterProvider = statusUpdaterWithoutCallback;
        this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations, 10);
    }

    @Override
    @Transactional(readOnly = true)
    public long getRootDomainId() {
        return AuthUtils.getAuthenticatedUserDomainId(dbOperations);
    }

    @Override
    @Transactional(readOnly = true)
    public Domain getTree(Collection<String> oids) {
        // Every branch needs the FULL_STATUS sentinel test, the emptiness test or the oid mapping
        // to see a non-null collection.
        AssertUtils.checkContainsNoNulls(oids);

        final DomainTreeBuilder builder = new DomainTreeBuilder(oidDictionary);
        // Empty for a user without a node path. Otherwise it is an " AND node_path LIKE ..."
        // clause appended after each WHERE below.
        String userDomainFilter = getAuthenticatedUserNodePathCondition();
        // FULL_STATUS is a sentinel, so identity comparison is intended
        if (oids == FULL_STATUS) {
            dbOperations.query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                    + "last_connection_time, policy_counter, oid_id, value, external_reference, "
                    + "display_name, platform, version, platform_type, architecture, distribution "
                    + "FROM domain_tree "
                    + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                    + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                    + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                    + "LEFT JOIN status ON domain_tree.id = status.domain_id WHERE (parent_id IS NOT NULL OR node_type = 'DOM') "
                    + userDomainFilter + " ORDER BY node_path ASC", builder);
        } else if (oids.isEmpty()) {
            dbOperations.query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                    + "last_connection_time, policy_counter, NULL AS oid_id, NULL AS value, external_reference, "
                    + "display_name, platform, version, platform_type, architecture, distribution "
                    + "FROM domain_tree "
                    + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                    + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                    + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id WHERE (parent_id IS NOT NULL OR node_type = 'DOM') "
                    + userDomainFilter + " ORDER BY node_path ASC", builder);
        } else {
            List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());

            dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                            + "last_connection_time, policy_counter, oid_id, value, external_reference, "
                            + "display_name, platform, version, platform_type, architecture, distribution "
                            + "FROM domain_tree "
                            + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                            + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                            + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                            + "LEFT JOIN status ON domain_tree.id = status.domain_id AND oid_id IN (:oidIds) WHERE (parent_id IS NOT NULL OR node_type = 'DOM') "
                            + userDomainFilter + " ORDER BY node_path ASC", asMap(entry("oidIds", oidIds)),
                    builder);
        }

        return builder.getDomainTree();
    }

    @Transactional(readOnly = true)
    public long getTree(OutputStream output) {
        return getFilteredTree(output, Collections.emptyList());
    }

    @Override
    @Transactional(readOnly = true)
    public long getTree(OutputStream output, long domainId) {

        // queryForObject fails when no row has this id, so an unknown domain ends in an exception,
        // not an empty tree. The prefix condition then keeps the domain itself and all its
        // descendants.
        String nodePath = dbOperations.queryForObject("SELECT node_path FROM domain_tree WHERE id = ?", String.class, domainId);
        return getFilteredTree(output, Collections.singletonList(FilteringCondition.nodePathStartingWith(nodePath)));
    }

    @Transactional(readOnly = true)
    public long getFilteredTree(OutputStream output, Collection<FilteringCondition> includes) {
        String userDomainFilter = getAuthenticatedUserNodePathCondition();
        // Each include contributes one SQL fragment and one positional parameter, in the same
        // order. So each fragment must hold exactly one '?'. For example, includes c1(p1) and
        // c2(p2) give " AND (c1 OR c2)" with parameters [p1, p2]. No includes leave only the user
        // filter, with an empty parameter array.
        StringBuilder filterBuilder = new StringBuilder();
        Object[] parameters = new Object[includes.size()];
        int i = 0;
        for (FilteringCondition include : includes) {
            if (filterBuilder.length() > 0) {
                filterBuilder.append(" OR ");
            }
            filterBuilder.append(include.getType().getSqlCondition());
            parameters[i++] = include.getParameter();
        }

        String filter = userDomainFilter
                + (filterBuilder.length() > 0 ? (" AND (" + filterBuilder + ")") : "");

        return queryTree(output, filter, parameters);
    }

    /**
     * Streams the filtered, path-ordered tree rows and then the new-host count into the
     * serializer. finish is called last so the output is closed off only after both are written.
     */
    private long queryTree(OutputStream output, String filter, Object[] parameters) {
        DomainTreeSerializer builder = new DomainTreeSerializer(output);
        // The revision is read before the rows. The caller can later pass it to getTreeChanges as
        // its base, and a change stamped while the query runs gets a higher revision, so the next
        // changes request still reports it.
        long currentRevision = sequenceRepository.current(Sequence.DOMAIN_TREE_REVISION);
        dbOperations.query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                + "last_connection_time, policy_counter, external_reference, "
                + "display_name, platform, version, platform_type, architecture, distribution "
                + "FROM domain_tree "
                + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id WHERE (parent_id IS NOT NULL OR node_type = 'DOM') "
                + filter + " ORDER BY node_path ASC", builder, parameters);
        builder.setNewHostCount(getNewHostCount());
        builder.finish();
        return currentRevision;
    }

    @Transactional(readOnly = true)
    public long getTreeChanges(long baseRevision, OutputStream output,
            Optional<Long> maxKnownLastConnectionTime) throws BaseRevisionExpiredException {
        long currentRevision = sequenceRepository.current(Sequence.DOMAIN_TREE_REVISION);
        // The tree can only be rebuilt from the last getStoredRevisionsCount revisions. For
        // example, with 100 stored and current revision 250, base 150 gives 150 + 100 = 250 <= 250
        // and is rejected as expired, while base 151 is accepted.
        if ((baseRevision + treeRepository.getStoredRevisionsCount()) <= currentRevision) {
            throw new BaseRevisionExpiredException();
        }

        Map<Long, Long> lastConnectionTimeChanges = getLastConnectionTimeChanges(maxKnownLastConnectionTime);
        DomainTreeChangesSerializer builder = new DomainTreeChangesSerializer(output, lastConnectionTimeChanges);
        // The same prefix the tree filter uses, bound as a LIKE parameter. In the query, a changed
        // row outside the user's subtree is given node_path 'deleted' rather than omitted, so a
        // client holding that row drops it.
        String userDomainNodePathPattern = AuthUtils.getAuthenticatedUserNodePath(dbOperations) + "%";

        // Every row stamped after the base revision is selected, regardless of subtree. The CASE
        // turns rows outside the user's subtree into deletions.
        dbOperations.query("SELECT domain_tree.id, CASE WHEN node_path LIKE ? THEN node_path ELSE 'deleted' END AS node_path, "
                + "node_type, name, comment, host_identity, last_connection_time, policy_counter, external_reference, "
                + "display_name, platform, version, platform_type, architecture, distribution "
                + "FROM domain_tree "
                + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id WHERE revision > ? AND (parent_id IS NOT NULL OR node_type = 'DOM') "
                + "ORDER BY node_path", builder, userDomainNodePathPattern, baseRevision);
        // Rows removed by delete are reported from deleted_domains through the same serializer,
        // with only an id and the 'deleted' marker. They are written after the surviving changed
        // rows.
        dbOperations.query("SELECT id, 'deleted' FROM deleted_domains WHERE revision > ?", builder, baseRevision);
        builder.setNewHostCount(getNewHostCount());
        builder.finish();

        return currentRevision;
    }

    /**
     * Uses the same DomainTreeBuilder as getTree but selects only 'DOM' rows. NULL oid_id and
     * value columns are supplied so the builder's status columns exist. It runs in the class-level
     * read-write transaction.
     */
    public Domain getCompositeDomains() {
        DomainTreeBuilder builder = new DomainTreeBuilder(oidDictionary);
        String userDomainFilter = getAuthenticatedUserNodePathCondition();

        dbOperations.query("SELECT id, node_path, name, comment, node_type, external_reference, NULL as oid_id, NULL as value "
                + "FROM domain_tree WHERE node_type = 'DOM' " + userDomainFilter + " ORDER BY node_path ",
                builder);
        return builder.getDomainTree();
    }

    @Override
    @Transactional(readOnly = true)
    public int getNewHostCount() {
        return JdbcUtils.queryForInt(dbOperations,
                "SELECT COUNT(1) FROM domain_tree WHERE parent_id IS NULL AND node_type = 'HOST'");
    }

    /**
     * Without a known maximum it uses 0, so every host with a later connection time is returned.
     * For example, a maximum of 1000 returns hosts whose last_connection_time is 1001 or later,
     * keyed by host id.
     */
    private Map<Long, Long> getLastConnectionTimeChanges(Optional<Long> maxKnownLastConnectionTime) {
        Long maxTime = maxKnownLastConnectionTime.orElse(0L);
        Map<Long, Long> hostIdToLastConnectionTimeMap = new HashMap<>();

        dbOperations.query("SELECT domain_id, last_connection_time FROM host_connection_info WHERE last_connection_time > ?",
                (RowCallbackHandler) resultSet -> {
                    Long domainId = (Long) resultSet.getObject(1);
                    Long lastConnectionTime = (Long) resultSet.getObject(2);
                    hostIdToLastConnectionTimeMap.put(domainId, lastConnectionTime);
                }, maxTime);

        return hostIdToLastConnectionTimeMap;
    }

    @Transactional(readOnly = true)
    public Map<Long, String> getPolicyCounters() {
        String userDomainNodePathPattern = AuthUtils.getAuthenticatedUserNodePath(dbOperations) + "%";
        Map<Long, String> policyCounters = new HashMap<>();
        dbOperations.query("SELECT id, policy_counter FROM domain_tree WHERE node_type = 'HOST' AND parent_id IS NOT NULL " +
                        "AND policy_counter IS NOT NULL AND node_path LIKE ?",
                (RowCallbackHandler) rs -> {
                    Long domainId = (Long) rs.getObject(1);
                    String policyCounter = rs.getString(2);
                    policyCounters.put(domainId, policyCounter);
                }, userDomainNodePathPattern);

        return policyCounters;
    }

    /**
     * Every other domain is deleted; the users and management keys of the former root move to the
     * new one.
     */
    @Override
    @Transactional
    public void initDomainTree(CompositeDomain rootDomain) {
        // The authenticated user's domain counts as the old root. A root domain with no id takes
        // that id, so the old row is kept and only renamed.
        long oldRootId = getRootDomainId();
        if (!rootDomain.isIdAssigned()) {
            rootDomain.initId(oldRootId);
        }
        long rootId = rootDomain.getId();
        // One revision is used for the inserted or renamed root. All other rows are deleted
        // outright and not logged in deleted_domains.
        long revision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);

        if (rootId != oldRootId) {
            // Moves the DOMAIN_ID sequence up to at least the explicit root id, so later generated
            // ids do not reach it. The new root is inserted with a NULL parent and a path built
            // from the empty parent path.
            sequenceRepository.ensureNotLess(Sequence.DOMAIN_ID, rootId);
            dbOperations.update("INSERT INTO domain_tree (id, parent_id, node_path, node_type, revision) VALUES (?, NULL, ?, ?, ?)",
                    rootId, createChildNodePath("", rootId), DomainNodeType.DOMAIN.getId(), revision);
            // Users and management keys are repointed before the old root row is deleted by the
            // next statement.
            dbOperations.update("UPDATE users SET domain_id = ? WHERE domain_id = ?", rootId, oldRootId);
            dbOperations.update("UPDATE management_keys SET domain_id = ? WHERE domain_id = ?", rootId, oldRootId);
        }
        dbOperations.update("DELETE FROM domain_tree WHERE id <> ?", rootId);
        dbOperations.update("UPDATE domain_tree SET name = ?, comment = ?, revision = ? WHERE id = ?",
                rootDomain.getName(), rootDomain.getComment(), revision, rootId);
    }

    @Override
    public Map<Long, long[]> add(AddDomains addDomains) throws DuplicateIdentityException {
        Objects.requireNonNull(addDomains);
        Map<Long, ? extends List<? extends Domain>> parentDomainIdsToChildren = addDomains.getParentDomainIdsToChildren();

        // Rejects a null map or a null domain before a revision is drawn or any row is written.
        checkDomainListsForNulls(parentDomainIdsToChildren);

        long revision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);

        return addDomainAndCollectIds(parentDomainIdsToChildren, Maps.newHashMapWithExpectedSize(parentDomainIdsToChildren.size()), revision);
    }

    /**
     * Inserts each listed child under its parent, then recurses into the child's own children with
     * a one-entry map keyed by the new child id. The child row must exist before the recursion,
     * because the recursion reads the child's node path from the table. A DuplicateKeyException
     * from any insert becomes DuplicateIdentityException.
     */
    private Map<Long, long[]> addDomainAndCollectIds(Map<Long, ? extends List<? extends Domain>> parentDomainIdsToChildren,
            Map<Long, long[]> parentIdToChildIds, long revision) throws DuplicateIdentityException {
        try {
            // A null key stands for children with no parent (new hosts). It is left out of the
            // path lookup, and its children get a path built from the empty string, like the root
            // in initDomainTree.
            Set<Long> parentIdsWithoutNull = new HashSet<>(parentDomainIdsToChildren.keySet());
            parentIdsWithoutNull.remove(null);
            Map<Long, String> parentIdToParentPath = treeRepository.getNodePaths(parentIdsWithoutNull, true);

            for (Map.Entry<Long, ? extends List<? extends Domain>> entry : parentDomainIdsToChildren.entrySet()) {
                Long parentDomainId = entry.getKey();
                List<? extends Domain> children = entry.getValue();

                long[] childIds = new long[children.size()];

                for (int i = 0; i < children.size(); i++) {
                    Domain child = children.get(i);
                    String parentPath = parentIdToParentPath.get(parentDomainId);

                    long childId = insertIntoDomainTree(parentDomainId, parentPath, child, revision);
                    childIds[i] = childId;

                    // -1 marks a domain whose id has not been assigned yet
                    if (child.getId() == -1L) {
                        child.initId(childId);
                    }

                    if (child.hasChildren()) {
                        addDomainAndCollectIds(asMap(entry(childId, Arrays.asList(child.getChildren()))), parentIdToChildIds, revision);
                    }
                }

                // Stored after the loop, so each array holds the ids in the same order as the
                // input list.
                parentIdToChildIds.put(parentDomainId, childIds);
            }
            return parentIdToChildIds;
        } catch (DuplicateKeyException e) {
            throw new DuplicateIdentityException();
        }

    }

    /**
     * Inserts one row with a path derived from the parent path and the chosen id. If the insert
     * reports no affected row, the id of the existing row with the same external reference is
     * returned, and no connection info is written for it.
     */
    private long insertIntoDomainTree(Long parentDomainId, String parentPath, Domain child, long revision) {
        long childId = generateChildId(child.getId());

        String insertQuery = "INSERT INTO domain_tree (id, parent_id, node_path, node_type, name, " +
                "comment, host_identity, policy_counter, revision, external_reference) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        parentPath = normalizeNullToEmpty(parentPath);
        int updateCount = dbOperations.update(insertQuery, childId, parentDomainId,
                createChildNodePath(parentPath, childId), child.getType().getId(), child.getName(),
                child.getComment(), child.getHostIdentity(), child.getPolicyCounter(),
                revision, child.getExternalReference());

        if (updateCount == 0) {
            childId = queryForLong(dbOperations, "SELECT id FROM domain_tree WHERE external_reference = ?",
                    child.getExternalReference());
        } else {
            // Only newly inserted hosts get a host_connection_info row, seeded with the domain's
            // last connection time.
            if (child.getType() == DomainNodeType.HOST) {
                dbOperations.update("INSERT INTO host_connection_info (domain_id, last_connection_time) VALUES (?, ?)",
                        childId, child.getLastConnectionTime());
            }
        }

        return childId;
    }

    @Override
    public void register(AddDomains addDomains) {
        add(addDomains);
    }

    /**
     * Only Device instances are forwarded. The status map is copied out of the domain and paired
     * with an empty second map.
     */
    public void updateStatus(Domain domain) {
        if (domain instanceof Device) {
            StatusUpdater statusUpdater = statusUpdaterProvider.get();
            statusUpdater.status((Device) domain, new StatusData(domain.getStatusInfoCopy(), Collections.emptyMap()));
        }
    }

    /**
     * -1 means "no id yet" and draws the next DOMAIN_ID value. An explicit id is kept, after the
     * sequence is asked to be no less than it. For example, an explicit id 500 while the sequence
     * is at 300 moves the sequence to at least 500.
     */
    private long generateChildId(long childId) {
        if (childId == -1L) {
            return sequenceRepository.next(Sequence.DOMAIN_ID);
        }

        sequenceRepository.ensureNotLess(Sequence.DOMAIN_ID, childId);

        return childId;
    }

    @Override
    public void update(UpdateDomains updateDomains) throws DuplicateIdentityException {
        Objects.requireNonNull(updateDomains);
        Collection<? extends Domain> domains = updateDomains.getDomains();
        // Domains carrying children are rejected here, before any revision is drawn.
        checkDomainListForNullsAndSubTrees(domains);

        try {
            long revision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);
            // Ids that are not in the table are never returned here. They therefore fall into the
            // second batch, whose zero update count then reports them.
            Set<Long> hostsWithoutStatus = queryHostsWithoutStatus(domains);

            List<Object[]> hostWithoutStatusArgs = new ArrayList<>();
            List<Object[]> domainAndHostWithStatusArgs = new ArrayList<>();
            for (Domain domain : domains) {

                Long domainId = domain.getId();
                if (hostsWithoutStatus.contains(domainId)) {
                    hostWithoutStatusArgs.add(new Object[]{
                            domain.getName(), domain.getComment(), domain.getHostIdentity(),
                            revision, domain.getExternalReference(), domainId
                    });
                } else {
                    domainAndHostWithStatusArgs.add(
                            new Object[]{domain.getName(), domain.getComment(), revision, domain.getExternalReference(), domainId}
                    );
                }
            }

            List<Long> unknownIds = new ArrayList<>();
            if (hostWithoutStatusArgs.size() > 0) {
                int[] updateCounts = dbOperations.batchUpdate("UPDATE domain_tree SET name=?, comment=?, " +
                        "host_identity=?, revision = ?, external_reference=? WHERE id=?", hostWithoutStatusArgs);
                // The last element of each argument array is the id. That is index 5 in the
                // six-value host arrays and index 4 in the five-value arrays. A row whose update
                // count is 0 adds that id to unknownIds.
                dbOperations.getArgumentsForNonEffectiveUpdates(unknownIds, updateCounts, hostWithoutStatusArgs, 5, Long.class);
            }

            if (domainAndHostWithStatusArgs.size() > 0) {
                int[] updateCounts = dbOperations.batchUpdate("UPDATE domain_tree SET name=?, " +
                        "comment=?, revision = ?, external_reference=? WHERE id=?", domainAndHostWithStatusArgs);
                dbOperations.getArgumentsForNonEffectiveUpdates(unknownIds, updateCounts, domainAndHostWithStatusArgs, 4, Long.class);
            }

            // The error is raised only after both batches have run and lists every id that matched
            // no row.
            if (unknownIds.size() > 0) {
                throw new NotFoundException("Cannot find domains: " + unknownIds);
            }

        } catch (DuplicateKeyException e) {
            throw new DuplicateIdentityException();
        }

    }

    @Override
    public void delete(long... domainIds) {
        Objects.requireNonNull(domainIds);
        if (domainIds.length > 0) {

            RemovalCandidates removalCandidates = getRemovalCandidates(domainIds);

            List<Long> removedHostIds = deleteDomainRows(removalCandidates.getHostIds());
            // Because listed hosts are already gone, a host that is listed and also lies inside a
            // listed composite is not found again by the path query. So each deleted id is logged
            // once.
            List<Long> removedDomainIds = deleteCompositeDomains(removalCandidates.getCompositeDomainPaths());
            long newRevision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);

            List<Object[]> domainRevisions = joinAsList(removedHostIds, removedDomainIds).stream()
                    .map(domainId -> new Object[]{domainId, newRevision})
                    .collect(Collectors.toList());

            dbOperations.batchUpdate("INSERT INTO deleted_domains (id, revision) VALUES (?, ?)", domainRevisions);
        }
    }

    /**
     * Ids are sorted and made unique before the query. An id with no row yields nothing and is
     * silently skipped. Any non-host row whose path is a root path aborts the whole delete.
     */
    private RemovalCandidates getRemovalCandidates(long[] domainIds) {
        RemovalCandidates removalCandidates = new RemovalCandidates();

        List<Long> sortedDomainIdsWithoutDuplicates = Arrays.stream(domainIds).sorted().distinct().boxed().collect(Collectors.toList());
        querySplitter.query(
                "SELECT id, node_type, node_path FROM domain_tree WHERE id IN (:domainIds)",
                "domainIds", sortedDomainIdsWithoutDuplicates, rs -> {
                    String nodeType = rs.getString("node_type");
                    String nodePath = rs.getString("node_path");
                    if (nodeType.equals(DomainNodeType.HOST.getId())) {
                        long id = rs.getLong("id");
                        removalCandidates.addHost(id, nodePath);
                    } else {
                        removalCandidates.addCompositeDomain(nodePath);
                        if (isRoot(nodePath)) {
                            throw new IllegalArgumentException("Root domain cannot be deleted");
                        }
                    }
                });
        return removalCandidates;
    }

    /**
     * Collects the ids of every row under each composite path, the composite included, and expires
     * affected users' sessions before deleting. Nested listed composites can collect the same id
     * twice. The second DELETE for that id affects 0 rows, and deleteDomainRows drops it.
     */
    private List<Long> deleteCompositeDomains(Set<String> nodePaths) {
        List<Long> domainIds = new ArrayList<>();
        nodePaths.forEach(nodePath -> {
            dbOperations.query("SELECT id FROM domain_tree WHERE node_path LIKE ?",
                    (RowCallbackHandler) rs -> domainIds.add(rs.getLong("id")),
                    nodePath + "%");
            expireDescendantDomainsUserSessions(nodePath);
        });

        return deleteDomainRows(domainIds);
    }

    /**
     * Deletes row by row in one batch and returns only the ids whose delete affected a row, in
     * input order. For example, ids [4, 9, 4] with counts [1, 1, 0] return [4, 9].
     */
    private List<Long> deleteDomainRows(List<Long> domainIds) {
        if (domainIds.size() > 0) {
            List<Object[]> deleteArgs = domainIds.stream()
                    .map(domainId -> new Object[]{domainId})
                    .collect(Collectors.toList());
            int[] updateCounts = dbOperations.batchUpdate("DELETE FROM domain_tree WHERE id = ?", deleteArgs);
            return IntStream.range(0, updateCounts.length)
                    .filter(i -> updateCounts[i] > 0)
                    .mapToObj(domainIds::get)
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Publishes one UserSessionExpiredEvent per user whose domain lies in the subtree, skipping
     * the built-in FSPMS user. This happens inside the running transaction, unlike the move event,
     * which waits for commit.
     */
    private void expireDescendantDomainsUserSessions(String nodePath) {
        dbOperations.query("SELECT users.username FROM users " +
                        "JOIN domain_tree ON domain_tree.id = users.domain_id WHERE users.id <> ? AND domain_tree.node_path LIKE ?",
                (RowCallbackHandler) rs -> {
                    User user = new User(rs.getString("username"));
                    eventPublisher.publishEvent(new UserSessionExpiredEvent(user));
                }, BuiltinUser.FSPMS.getUserId(), nodePath + "%");
    }

    @Override
    public void move(MoveDomains moveDomains) {
        Objects.requireNonNull(moveDomains);

        Map<Long, long[]> newParentDomainIdsToDomainIds = moveDomains.getNewParentDomainIdsToDomainIds();
        Objects.requireNonNull(newParentDomainIdsToDomainIds);
        AssertUtils.checkContainsNoNulls(newParentDomainIdsToDomainIds.keySet());

        int movedDomainsCount = getMovedDomainsCount(newParentDomainIdsToDomainIds.values());
        // The moved-domain count only sizes the map. An id listed under two targets counts twice
        // but is stored once, keeping the target whose row the query returned last.
        Map<Long, Long> movedDomainIdsToNewParentIds = new HashMap<>(getHashMapCapacity(movedDomainsCount));
        Map<Long, String> newParentIdsToNodePaths = new HashMap<>(getHashMapCapacity(newParentDomainIdsToDomainIds.size()));

        querySplitter.query(
                "SELECT id, node_type = 'HOST' AS is_host, node_path FROM domain_tree WHERE id IN (:domainIds)",
                "domainIds",
                newParentDomainIdsToDomainIds.keySet(),
                rs -> {
                    Long newParentId = (Long) rs.getObject("id");
                    if (rs.getBoolean("is_host")) {
                        throw new IllegalArgumentException(
                                "Cannot move domains to domain " + newParentId + " as it is a host");
                    }
                    newParentIdsToNodePaths.put(newParentId, rs.getString("node_path"));

                    long[] domainIds = Objects.requireNonNull(newParentDomainIdsToDomainIds.get(newParentId));
                    Arrays.stream(domainIds).forEach(domainId -> movedDomainIdsToNewParentIds.put(domainId, newParentId));
                });

        // all target domains must be presented in database
        if (newParentIdsToNodePaths.size() != newParentDomainIdsToDomainIds.size()) {
            Set<Long> missingDomainIds = new HashSet<>(newParentDomainIdsToDomainIds.keySet());
            missingDomainIds.removeAll(newParentIdsToNodePaths.keySet());
            throw new NotFoundException("Cannot find domains: " + missingDomainIds);
        }

        long newRevision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);

        Map<Long, Map<String, String>> movedDomainIdsToSubDomains = new HashMap<>();
        Map<Long, String> movedDomainIdsToNodePaths = new HashMap<>();
        Set<String> movedCompositePaths = new HashSet<>();
        // Classifies the moved ids. A host's row alone is recorded under its own id. A composite's
        // path is kept for the subtree scan below. Ids with no row are caught later by
        // checkWhetherAllDomainsExist.
        querySplitter.query("SELECT id, node_path, node_type = 'HOST' AS is_host, policy_counter FROM domain_tree " +
                        "WHERE id IN (:domainIds)", "domainIds", movedDomainIdsToNewParentIds.keySet(),
                rs -> {
                    Long domainId = (Long) rs.getObject("id");
                    String nodePath = rs.getString("node_path");
                    boolean isHost = rs.getBoolean("is_host");
                    String policyCounter = rs.getString("policy_counter");

                    if (isHost) {
                        addMovedDomainPathIfNeeded(movedDomainIdsToNodePaths, domainId, nodePath);
                        updatePolicyCounter(movedDomainIdsToSubDomains, domainId, nodePath, policyCounter);
                    } else {
                        movedCompositePaths.add(nodePath);
                    }
                });

        // Scans each moved composite's subtree, the composite itself included, and maps each row
        // back to the composite's id and its new parent.
        movedCompositePaths.forEach(compositePath ->
                dbOperations.query("SELECT id, node_path, policy_counter FROM domain_tree " +
                                "WHERE node_path LIKE CONCAT(?, '%')",
                        (RowCallbackHandler) rs -> {
                            Long subDomainId = (Long) rs.getObject("id");
                            String subDomainNodePath = rs.getString("node_path");
                            String policyCounter = rs.getString("policy_counter");

                            Long compositeId = getDomainIdFromNodePath(compositePath);
                            Long newParentId = movedDomainIdsToNewParentIds.get(compositeId);
                            String newParentPath = newParentIdsToNodePaths.get(newParentId);
                            // Rejects a move into the composite itself or any row below it. That
                            // would make the composite its own ancestor.
                            if (newParentPath.startsWith(subDomainNodePath)) {
                                throw new IllegalArgumentException(
                                        "Cannot move domain with node path " + subDomainNodePath + " to " + newParentPath +
                                                " as it is itself or its descendant");
                            }

                            // When a row in this subtree is itself a target, its recorded target
                            // path is rewritten to where it will be after the move. Domains moving
                            // under it then get their final paths. For example, if target 4 sits
                            // at C + "4/" under composite 7 at path C, and 7 moves under target
                            // path T, the path recorded for 4 becomes T + "7/4/".
                            if (newParentIdsToNodePaths.containsKey(subDomainId)) {
                                int index = compositePath.length();
                                String newNodePath = newParentPath + compositeId + "/"
                                        + (index > 0 ? subDomainNodePath.substring(index) : "");
                                updateAllAffectedParentPaths(newParentIdsToNodePaths, subDomainNodePath, newNodePath);
                            }

                            // Rows that move on their own are skipped here. They are updated from
                            // their own entry, with their own new parent, rather than as ordinary
                            // descendants of this composite.
                            if (subDomainId.equals(compositeId) || !movedDomainIdsToNewParentIds.containsKey(subDomainId)) {
                                addMovedDomainPathIfNeeded(movedDomainIdsToNodePaths, compositeId, compositePath);
                                updatePolicyCounter(movedDomainIdsToSubDomains, compositeId, subDomainNodePath, policyCounter);
                            }
                        }, compositePath));

        // Builds one update per recorded row. The moved domain itself gets its target as parent
        // and path target + id + "/". A descendant keeps its parent id, read from its old path,
        // and gets the moved domain's new path plus the part of its old path after the domain's
        // old path. For example, with target path T and composite 7 at C, its descendant at C +
        // "9/" becomes T + "7/9/".
        List<Object[]> updateArgs = movedDomainIdsToSubDomains.entrySet().stream()
                .flatMap(domainItem ->
                        domainItem.getValue().entrySet().stream().map(subDomain -> {
                            Long domainId = domainItem.getKey();
                            Long newParentId = movedDomainIdsToNewParentIds.get(domainId);
                            String newNodePath = newParentIdsToNodePaths.get(newParentId) + domainId + "/";
                            Long subDomainId = getDomainIdFromNodePathAsLong(subDomain.getKey());
                            if (!domainId.equals(subDomainId)) {
                                String subDomainPath = subDomain.getKey();
                                String domainNodePath = movedDomainIdsToNodePaths.get(domainItem.getKey());
                                newNodePath += subDomainPath.substring(domainNodePath.length());
                                newParentId = getParentDomainIdFromNodePathAsLong(subDomainPath);
                            }
                            return new Object[]{newParentId, newNodePath, subDomain.getValue(), newRevision, subDomainId};
                        }))
                .collect(Collectors.toList());

        // A moved id with no recorded rows had no row in the table. The check runs before the
        // batch update, so no path is rewritten when any id is missing.
        checkWhetherAllDomainsExist(movedDomainIdsToNewParentIds.keySet(), movedDomainIdsToSubDomains.keySet());
        dbOperations.batchUpdate("UPDATE domain_tree SET parent_id = ?, node_path = ?, policy_counter = ?, " +
                "revision = ? WHERE id = ?", updateArgs);

        // publish the move event once the transaction has been committed
        runAfterCommit(() -> eventPublisher.publishEvent(
                getDomainMovedEvent(movedDomainIdsToNewParentIds, newParentIdsToNodePaths, movedDomainIdsToNodePaths)));
    }

    /**
     * Pairs each moved id with its path before the move and its new path. The new path is built
     * from the target's path after the rewrites made in move.
     */
    private DomainsMovedEvent getDomainMovedEvent(Map<Long, Long> movedDomainIdsToNewParentIds,
            Map<Long, String> newParentIdsToNodePaths, Map<Long, String> movedDomainIdsToNodePaths) {
        return new DomainsMovedEvent(movedDomainIdsToNewParentIds.entrySet().stream()
                .map(entry -> {
                    Long domainId = entry.getKey();
                    Long newParentDomainId = entry.getValue();
                    String domainPath = movedDomainIdsToNodePaths.get(domainId);
                    String newParentPath = newParentIdsToNodePaths.get(newParentDomainId);
                    return new DomainMove(domainId, domainPath, createNodePath(newParentPath, domainId));
                }).collect(Collectors.toList()));
    }

    @Override
    public void importPending(MoveDomains moveDomains) {
        move(moveDomains);
    }

    /**
     * Changes the old subtree prefix to newNodePath in every target path that starts with it.
     * Later path computations in move then use where those targets will end up.
     */
    private void updateAllAffectedParentPaths(Map<Long, String> newParentIdsToNodePaths,
            String subDomainNodePath, String newNodePath) {
        newParentIdsToNodePaths.entrySet().stream()
                .filter(entry -> entry.getValue().startsWith(subDomainNodePath))
                .forEach(entry -> {
                    String inheritedNodePath = entry.getValue();
                    entry.setValue(inheritedNodePath.replace(subDomainNodePath, newNodePath));
                });
    }

    /**
     * Stores the row's counter, incremented, or null when it had none, under the moved domain's
     * entry and keyed by the row's path. The batch update writes this value back.
     */
    private void updatePolicyCounter(Map<Long, Map<String, String>> movedDomainIdsToSubDomains,
            Long domainId, String nodePath, String policyCounter) {
        Map<String, String> subDomainNodePathsToCounters = getSubDomainsMap(movedDomainIdsToSubDomains, domainId);
        subDomainNodePathsToCounters.put(nodePath,
                Objects.nonNull(policyCounter) ? PolicyCounterUtils.increasePolicyCounter(policyCounter) : null);
    }

    // Keeps the first node path recorded for the domain
    private void addMovedDomainPathIfNeeded(Map<Long, String> movedDomainIdsToNodePaths, Long domainId, String domainPath) {
        if (!movedDomainIdsToNodePaths.containsKey(domainId)) {
            movedDomainIdsToNodePaths.put(domainId, domainPath);
        }
    }

    /**
     * Get-or-create for the per-domain map, so the first row recorded for a moved domain creates
     * its entry.
     */
    private Map<String, String> getSubDomainsMap(Map<Long, Map<String, String>> movedDomainIdsToSubDomains, Long movedDomainId) {
        Map<String, String> subDomainNodePathsToCounters = movedDomainIdsToSubDomains.get(movedDomainId);
        if (!movedDomainIdsToSubDomains.containsKey(movedDomainId)) {
            subDomainNodePathsToCounters = new HashMap<>();
            movedDomainIdsToSubDomains.put(movedDomainId, subDomainNodePathsToCounters);
        }
        return subDomainNodePathsToCounters;
    }

    /**
     * Every moved id must have gained an entry in movedDomainIdsToSubDomains. Any id that did not
     * is reported as not found.
     */
    private void checkWhetherAllDomainsExist(Set<Long> movingDomainIds, Set<Long> foundDomainIds) {
        Set<Long> ids = new HashSet<>(movingDomainIds);
        ids.removeAll(foundDomainIds);

        if (!ids.isEmpty()) {
            throw new NotFoundException("Cannot find domains: " + ids);
        }
    }

    private int getMovedDomainsCount(Collection<long[]> domainIdsCollection) {
        int domainCount = 0;
        for (long[] domainIds : domainIdsCollection) {
            domainCount += domainIds.length;
        }
        return domainCount;
    }

    @Override
    public void updateRevision(long... domainIds) {
        long revision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);

        dbOperations.batchUpdate("UPDATE domain_tree SET revision = ? WHERE id = ?",
                Arrays.stream(domainIds).boxed()
                        .map(id -> new Object[]{revision, id})
                        .collect(Collectors.toList()));
    }

    @Override
    public void updateRevisionRecursively(long domainId) {
        long newRevision = sequenceRepository.next(Sequence.DOMAIN_TREE_REVISION);
        treeRepository.getNodePathIfExists(domainId)
                .ifPresent(nodePath -> dbOperations.update("UPDATE domain_tree SET revision = ? " +
                        "WHERE node_path LIKE CONCAT(?,'%')", newRevision, nodePath));
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, String> getStatusInfo(long domainId, Collection<String> oids) {
        // Called only for its effect on the given id; the returned path is not used.
        treeRepository.getNodePath(domainId);

        // Returns oid string to value for this one domain. An empty oid collection makes
        // queryStatusInfo run no query and yields an empty map.
        Map<String, String> statusInfo = new HashMap<>();
        queryStatusInfo(Collections.singleton(domainId), oids, resultSet -> {
            long refDomainId = resultSet.getLong(1);
            if (refDomainId == domainId) {
                Integer oidId = (Integer) resultSet.getObject(2);
                String oid = oidDictionary.get(oidId);
                String value = resultSet.getString(3);
                statusInfo.put(oid, value);
            }
        });

        return statusInfo;
    }

    @Override
    @Transactional(readOnly = true)
    public void loadStatusInfo(Set<Long> domainIds, Collection<String> oids, OutputStream outputStream) {
        // By default every row passes. Restricting is needed only when status for all domains is
        // requested by a user without root access. In that case only hosts whose path lies under
        // the user's path are let through.
        Predicate<Long> userDomainTreeMatcher = id -> true;
        // set of domain IDs equal to null means that status for all domains is requested; In order to filter
        // results for non-admin user it is required to get list of domains where user is located
        if (domainIds == null && !AuthUtils.authenticatedUserHasRootDomainAccess()) {
            List<Long> hostIds = dbOperations.query("SELECT id FROM domain_tree WHERE node_path LIKE CONCAT (?, '%')" +
                    " AND node_type = 'HOST'", (rs, i) -> rs.getLong(1), AuthUtils.getAuthenticatedUserNodePath(dbOperations));
            Set<Long> userDomainsIds = new HashSet<>(hostIds);
            userDomainTreeMatcher = userDomainsIds::contains;
        }
        HostsStatusSerializer serializer = new HostsStatusSerializer(
                oidDictionary, userDomainTreeMatcher, outputStream);

        queryStatusInfo(domainIds, oids, serializer);
        serializer.finish();
    }

    /**
     * The FULL_STATUS sentinel reads every oid for the given domains. An empty oid collection runs
     * no query. A null domain set reads the listed oids for all domains, and an empty domain set
     * reads nothing. The two oid-filtered queries are ordered by domain_id, so one domain's rows
     * arrive together.
     */
    private void queryStatusInfo(Set<Long> domainIds, Collection<String> oids, RowCallbackHandler handler) {
        // FULL_STATUS is a sentinel, so identity comparison is intended
        if (oids == FULL_STATUS) {
            querySplitter.query("SELECT domain_id, oid_id, value FROM status WHERE domain_id IN (:domainIds)",
                    "domainIds", domainIds, handler);
        } else if (!oids.isEmpty()) {
            List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());
            if (domainIds == null) {
                dbOperations.getNamedParameterJdbcOperations().query(
                        "SELECT domain_id, oid_id, value FROM status WHERE oid_id IN (:oidIds) ORDER BY domain_id", asMap(
                                entry("oidIds", oidIds)), handler);
            } else if (!domainIds.isEmpty()) {
                querySplitter.query(
                        "SELECT domain_id, oid_id, value FROM status WHERE oid_id IN (:oidIds) AND domain_id IN (:domainIds) ORDER BY domain_id",
                        "domainIds", domainIds, asMap(entry("oidIds", oidIds)), handler);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public void getNewHosts(OutputStream output, Collection<String> oids) {
        // Oid strings are turned into their integer ids, which are then bound as the oid_ids
        // parameter below.
        Objects.requireNonNull(oids);
        AssertUtils.checkContainsNoNulls(oids);
        queryNewHosts(output, oids.stream().map(oidDictionary::getKey).collect(Collectors.toList()));
    }

    @Override
    public List<Host> getNewHosts() {
        return new NewHostsReader(this).getList();
    }

    private void queryNewHosts(OutputStream output, List<Integer> oidIds) {
        NewHostsSerializer builder = new NewHostsSerializer(oidDictionary, output);
        // The status join is a LEFT JOIN, so a new host is listed even when it has no status row
        // for the requested oids. Only parentless hosts are selected, with no user subtree filter.
        dbOperations.getNamedParameterJdbcOperations()
                .query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                                + "last_connection_time, policy_counter, display_name, platform, version, "
                                + "platform_type, architecture, distribution, oid_id, value, external_reference "
                                + "FROM domain_tree "
                                + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                                + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                                + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                                + "LEFT JOIN status ON domain_tree.id = status.domain_id AND oid_id IN (:oid_ids) "
                                + "WHERE parent_id IS NULL AND node_type = 'HOST' ORDER BY node_path ASC",
                        asMap(entry("oid_ids", normalizeNullOrEmptyToNull(oidIds))), builder);
        builder.finish();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Domain> getDomain(long domainId) {
        DomainListBuilder builder = new DomainListBuilder();
        dbOperations.query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, "
                        + "last_connection_time, policy_counter, external_reference, "
                        + "display_name, platform, version, platform_type, architecture, distribution "
                        + "FROM domain_tree "
                        + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                        + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                        + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                        + "WHERE domain_tree.id = ?", builder, domainId);
        List<Domain> domains = builder.getDomains();
        return domains.isEmpty() ? Optional.empty() : Optional.of(domains.get(0));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<List<Domain>> getDomainPath(long domainId) {
        return treeRepository.getNodePathIfExists(domainId)
                .map(nodePath -> {
                    List<Long> domainIds = extractIdsAsList(nodePath);
                    String userNodePathCondition = getAuthenticatedUserNodePathCondition();

                    DomainListBuilder builder = new DomainListBuilder();
                    dbOperations.getNamedParameterJdbcOperations()
                            .query("SELECT domain_tree.id, node_path, node_type, name, comment,"
                                            + " host_identity, last_connection_time, policy_counter, external_reference, "
                                            + "display_name, platform, version, platform_type, architecture, distribution "
                                            + "FROM domain_tree "
                                            + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                                            + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                                            + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                                            + "WHERE domain_tree.id IN (:domain_ids) " + userNodePathCondition + " ORDER BY node_path ASC",
                                    asMap(entry("domain_ids", domainIds)), builder);
                    return builder.getDomains();
                });
    }

    @Override
    @Transactional(readOnly = true)
    public String getDomainName(long domainId) {
        // A one-element array, because a lambda cannot assign a local variable. It carries the
        // host flag out of the row mapper.
        final Boolean[] isHost = new Boolean[1];
        List<String> domainNames = dbOperations.query("SELECT name, node_type = 'HOST' AS is_host, " +
                        "parent_id IS NULL AND node_type = 'DOM' AS is_root FROM domain_tree WHERE id = ?",
                (RowMapper<String>) (resultSet, i) -> {
                    String name = resultSet.getString("name");
                    Boolean isRoot = resultSet.getBoolean("is_root");
                    isHost[0] = resultSet.getBoolean("is_host");
                    // Only the root domain (no parent, type 'DOM') falls back to the default name
                    // from Domain's resources when its name is null. Other unnamed domains return
                    // null.
                    return (name == null && isRoot) ? getResourceString(Domain.class, "defaultRootName") : name;
                }, domainId);

        // An unknown id returns null, while a host id throws, so callers can tell "missing" from
        // "wrong type".
        if (domainNames.isEmpty()) {
            return null;
        } else if (isHost[0]) {
            throw new IllegalArgumentException("Name was queried for host, not domain: " + domainId);
        } else {
            return domainNames.get(0);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public int getDescendantHostCount(long domainId) {
        String domainPath = treeRepository.getNodePath(domainId);
        return dbOperations.queryForObject("SELECT COUNT(*) FROM domain_tree WHERE node_path LIKE CONCAT (?, '%') " +
                "AND node_type = 'HOST'", Integer.class, domainPath);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isAutoremovalEnabled() {
        // Boolean.parseBoolean gives false for a missing property, which matches the default.
        return Boolean.parseBoolean(dbOperations.getPmsProperty(AUTOREMOVAL_ENABLED));
    }

    public void setAutoremovalEnabled(boolean autoremovalEnabled) {
        dbOperations.updatePmsProperties(asMap(entry(AUTOREMOVAL_ENABLED, autoremovalEnabled)));
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean isAutoremovalEnabledDefault() {
        return DEFAULT_AUTOREMOVAL_ENABLED;
    }

    /**
     * The timeout event is published straight away inside the transaction, not after commit.
     */
    public void setDisconnectionAge(long disconnectionAge) {
        dbOperations.updatePmsProperties(asMap(entry(DISCONNECTION_AGE, disconnectionAge)));
        eventPublisher.publishEvent(new DisconnectedHostTimeoutUpdatedEvent(disconnectionAge));
    }

    @Override
    @Transactional(readOnly = true)
    public long getDisconnectedHostTimeout() {
        try {
            return dbOperations.getPmsProperty(DISCONNECTION_AGE, Long.class);
        } catch (NullPointerException ignored) {
            return getDisconnectedHostTimeoutDefault();
        }
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public long getDisconnectedHostTimeoutDefault() {
        return DEFAULT_DISCONNECTION_AGE;
    }

    public void setRemovalDelay(long removalDelay) {
        dbOperations.updatePmsProperties(asMap(entry(REMOVAL_DELAY, removalDelay)));
    }

    @Override
    @Transactional(readOnly = true)
    public long getDisconnectedHostRemovalDelay() {
        // Same fallback as the timeout: a missing value returns the default, 1,814,400,000 ms.
        try {
            return dbOperations.getPmsProperty(REMOVAL_DELAY, Long.class);
        } catch (NullPointerException e) {
            return getDisconnectedHostRemovalDelayDefault();
        }
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public long getDisconnectedHostRemovalDelayDefault() {
        return DEFAULT_REMOVAL_DELAY;
    }

    /**
     * Returns the ids, among the given domains, of hosts that have no status row at all. update
     * uses this to decide which rows also get host_identity rewritten.
     */
    private Set<Long> queryHostsWithoutStatus(Collection<? extends Domain> domains) {
        List<Long> domainIds = domains.stream().map(Domain::getId).collect(Collectors.toList());
        Set<Long> hostsWithoutStatus = new HashSet<>();
        querySplitter.query("SELECT id FROM domain_tree WHERE id IN (:domain_ids) AND node_type = 'HOST'" +
                        "AND NOT EXISTS (SELECT domain_id FROM status WHERE domain_id = domain_tree.id)", "domain_ids", domainIds,
                rs -> hostsWithoutStatus.add(rs.getLong(1)));
        return hostsWithoutStatus;
    }

    /**
     * A null map or a null domain fails here, before add draws a revision. accept is then handed
     * requireNonNull for each listed domain.
     */
    private void checkDomainListsForNulls(Map<Long, ? extends List<? extends Domain>> parentDomainIdsToChildren) {
        Objects.requireNonNull(parentDomainIdsToChildren);

        parentDomainIdsToChildren.values().stream()
                .flatMap(Collection::stream)
                .forEach(domain -> {
                    Objects.requireNonNull(domain);
                    domain.accept(Objects::requireNonNull);
                });
    }

    /**
     * Updates apply to single rows only. A domain with children fails checkParam, so children are
     * never updated implicitly.
     */
    private void checkDomainListForNullsAndSubTrees(Collection<? extends Domain> domains) {
        Objects.requireNonNull(domains);

        domains.forEach(d -> {
            Objects.requireNonNull(d);
            checkParam(!d.hasChildren(), "Sub-trees are not supported");
        });
    }

    /**
     * A blank user path means no restriction. Otherwise the prefix is written into the SQL text as
     * a literal, not as a bound parameter. The leading " AND " requires a WHERE clause before it.
     */
    private String getAuthenticatedUserNodePathCondition() {
        String userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);
        if (StringUtils.isBlank(userDomainNodePath)) {
            return "";
        } else {
            return " AND node_path LIKE '" + userDomainNodePath + "%'";
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        eventPublisher = applicationEventPublisher;
    }






    /**
     * Collects what getRemovalCandidates finds. Host ids are deleted row by row; composite paths,
     * kept in arrival order without duplicates, are expanded to whole subtrees by
     * deleteCompositeDomains.
     */
    private static final class RemovalCandidates {

        private final List<Long> hostIds = new ArrayList<>();
        private final Set<String> compositeDomainPaths = new LinkedHashSet<>();
        private final Set<String> hostPaths = new LinkedHashSet<>();

        public void addHost(long hostId, String nodePath) {
            hostIds.add(hostId);
            hostPaths.add(nodePath);
        }

        public void addCompositeDomain(String nodePath) {
            compositeDomainPaths.add(nodePath);
        }

        public List<Long> getHostIds() {
            return hostIds;
        }

        public Set<String> getCompositeDomainPaths() {
            return compositeDomainPaths;
        }

        @SuppressWarnings("unused")
        public Set<String> getHostPaths() {
            return hostPaths;
        }
    }

}
