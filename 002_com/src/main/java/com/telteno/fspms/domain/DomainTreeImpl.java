/*
 * Keeps a tree of composite domains and hosts in the domain_tree table, with status values stored
 * per domain under numeric OID ids, and runs every public read or write in its own transaction
 * through DbOperations. A row's node_path is its parent_path followed by its id and a slash. An
 * empty parent_path marks the root, a null parent_path marks a new host not yet placed, and a
 * non-null host_identity marks a host. Writes stamp rows with values of the domain_tree_revision
 * sequence and record deletions in deleted_domains, so getTreeChanges can stream only rows newer
 * than a caller's base revision. Checked exceptions raised inside transaction callbacks travel
 * wrapped in CheckedExceptionWrapper and are unwrapped by the public method that started the
 * transaction.
 */
package com.telteno.fspms.domain;

import static com.telteno.common.lang.IntegerUtils.asInteger;
import static com.telteno.common.lang.LongUtils.asLong;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.asSet;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.getHashMapCapacity;

import NortaZo.TelteNo.mib.MIB;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.domain.BaseRevisionExpiredException;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.domain.DomainTreeUtils;
import com.telteno.fspms.api.domain.DuplicateHostIdentityException;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.status.NullChangedStatusCallback;
import com.telteno.fspms.status.StatusCleanupFilters;
import com.telteno.fspms.status.StatusUpdater;
import com.telteno.fspms.status.StatusUpdaterFactory;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * {@link DomainTree} implementation.
 */
public class DomainTreeImpl implements DomainTree {

    /**
     * Size of the revision window kept for change queries. getTreeChangesInTransaction rejects
     * base revisions that are this many revisions or more behind the current one, and
     * clearDeletedDomainsHistoryIfNeeded drops deleted_domains records older than the same window.
     */
    public static final Long NUMBER_OF_HISTORY_REVISIONS_STORED = LongUtils.asLong(10000);

    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 milliseconds.
     */
    private static final long MILLISECONDS_IN_A_WEEK = TimeUnit.DAYS.toMillis(7);

    /**
     * Key of the autoremoval switch in the PMS properties, written by setAutoremovalEnabled and
     * read by isAutoremovalEnabled.
     */
    private static final String AUTOREMOVAL_ENABLED = "fspms.autoremoval.enabled";

    /**
     * Key of the disconnection age in the PMS properties, in milliseconds.
     */
    private static final String DISCONNECTION_AGE = "fspms.autoremoval.disconnectionAge";

    /**
     * Key of the removal delay in the PMS properties, in milliseconds.
     */
    private static final String REMOVAL_DELAY = "fspms.autoremoval.removalDelay";

    /**
     * Returned only by isAutoremovalEnabledDefault. isAutoremovalEnabled does not fall back to it,
     * and reads a missing property as false.
     */
    private static final boolean DEFAULT_AUTOREMOVAL_ENABLED = false;

    /**
     * Used by getDisconnectedHostTimeout when the stored age is missing, zero or negative.
     */
    private static final long DEFAULT_DISCONNECTION_AGE = MILLISECONDS_IN_A_WEEK;

    /**
     * Three weeks: 1,814,400,000 milliseconds, returned when no removal delay is stored.
     */
    private static final long DEFAULT_REMOVAL_DELAY = MILLISECONDS_IN_A_WEEK * 3;

    /**
     * Passed to every LoggingTransactionCallback together with a short description of the
     * operation.
     */
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    /**
     * Class providing database operations.
     */
    private final DbOperations dbOperations;

    /**
     * Class providing dictionary for converting OIDs to IDs and vice versa.
     */
    private final OidDictionary oidDictionary;

    /**
     * Factory for obtaining status information updaters.
     */
    private final StatusUpdaterFactory statusUpdaterFactory;

    /**
     * Constructs an instance.
     *
     * @param dbOperations database operations
     * @param oidDictionary dictionary for converting OIDs to IDs and vice versa
     * @param statusUpdaterFactory updater of status information factory
     */
    @Inject
    public DomainTreeImpl(DbOperations dbOperations, OidDictionary oidDictionary,
        StatusUpdaterFactory statusUpdaterFactory) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidDictionary;
        this.statusUpdaterFactory = statusUpdaterFactory;
    }

    @Override
    public long getRootDomainId() {
        // The root is the only row whose parent_path is the empty string. New hosts have a NULL
        // parent_path, so the equality test never matches them.
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Long>(logger, "querying root domain id", new TransactionCallback<Long>() {
                @Override
                public Long doInTransaction(TransactionStatus status) {
                    return asLong(dbOperations.queryForLong("SELECT id FROM domain_tree WHERE parent_path=''"));
                }
            }));
    }

    /**
     * Initializes the domain tree by deleting all existing domains and inserting the given root. All the data
     * in the domain tree is lost.
     *
     * @param root domain tree root
     */
    public void initDomainTree(CompositeDomain root) {
        // An id of -1 means none has been assigned yet, and in that case the root gets id 0.
        if (root.getId() == -1) {
            root.initId(0);
        }
        // This map drives both the column list and the named parameter values, so each column is
        // bound to its own value whatever order the map iterates in. The revision starts at 1.
        Map<String, Object> domainProperties = asMap(entry("parent_path", ""), entry("name", root.getName()),
            entry("comment", root.getComment()), entry("host_identity", root.getHostIdentity()),
            entry("last_connection_time", root.getLastConnectionTime()),
            entry("policy_counter", root.getPolicyCounter()), entry("full_status", root.isFullStatus()),
            entry("id", root.getId()), entry("revision", asInteger(1)));
        // The list is produced once and used twice. For example, ":parent_path, :name" becomes the
        // column list "parent_path, name" once the colons are removed, and stays as the
        // placeholders of the VALUES clause.
        String propNames = getPropertyNamesAsList(domainProperties);
        String updateReq =
            "INSERT INTO domain_tree (" + propNames.replace(":", "") + ") VALUES (" + propNames + ")";

        // Every row is removed first, including new hosts and the previous root, so the root
        // inserted next is the only row in domain_tree.
        dbOperations.update("DELETE FROM domain_tree");
        dbOperations.getNamedParameterJdbcOperations().update(updateReq, domainProperties);
    }

    @Override
    public Domain getTree(final Collection<String> oids) {
        // Nulls inside oids are rejected before any database work starts.
        AssertUtils.checkContainsNoNulls(oids);

        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Domain>(logger, "querying domain tree", new TransactionCallback<Domain>() {
                @Override
                public Domain doInTransaction(TransactionStatus status) {
                    // Only the dictionary ids of the requested OIDs are joined from status. The
                    // same map lets the builder turn ids back into OID strings.
                    Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(oids);
                    // The builder receives the rows one at a time as a row callback and assembles
                    // the tree from them.
                    DomainTreeBuilder builder = new DomainTreeBuilder(idToOidMap);
                    // The LEFT JOIN yields one row per domain and matching status value, or a
                    // single row with null oid_id and value for a domain without one. Sorting by
                    // node_path puts every parent before its descendants, because a parent's path
                    // is a prefix of theirs. Rows with a NULL parent_path, the new hosts, are left
                    // out.
                    String sqlQuery =
                        "SELECT id, node_path, name, comment, host_identity, last_connection_time, "
                            + "policy_counter, full_status, oid_id, value " + "FROM domain_tree LEFT JOIN "
                            + "(SELECT domain_id, oid_id, value " + "FROM status INNER JOIN "
                            + "TABLE (oid_id_in INT=?) ON oid_id_in = oid_id) " + "ON id = domain_id "
                            + "WHERE parent_path IS NOT NULL ORDER BY node_path ASC";
                    // The id array is wrapped in an Object[] so it binds as the single array
                    // parameter behind TABLE (oid_id_in INT=?) instead of being spread over the
                    // varargs.
                    dbOperations.getJdbcOperations().query(sqlQuery, builder,
                        new Object[] { idToOidMap.keySet().toArray() });
                    return builder.getDomainTree();
                }
            }));
    }

    public void registerCachedOids(final Collection<String> oids) {
        // The collection must be non-null and hold no null OIDs.
        AssertUtils.checkParamIsNotNull(oids);
        AssertUtils.checkContainsNoNulls(oids);

        dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Void>(logger, "registering cached oids", new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus status) {
                    // registerNewOids returns an id for each given OID, and collecting the values
                    // into a set makes each id appear once in the batch.
                    Set<Integer> oidIds = new HashSet<Integer>(oidDictionary.registerNewOids(oids).values());

                    // The table is cleared first so that afterwards it holds exactly the given
                    // OIDs. An empty collection leaves it empty.
                    dbOperations.update("DELETE FROM cached_oids");
                    List<Object[]> batch = new ArrayList<Object[]>();
                    for (Integer oidId : oidIds) {
                        batch.add(new Object[] { oidId });
                    }
                    dbOperations.batchUpdate("INSERT INTO cached_oids (oid_id) VALUES (?)", batch);

                    return null;
                }
            }));
    }

    /**
     * Writes a full snapshot of the placed domains and their cached-OID status values to the
     * stream. It returns the revision current at that moment, which callers can later hand to
     * getTreeChanges as the base revision.
     */
    public long getTree(final OutputStream output) {
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Long>(logger, "querying domain tree", new TransactionCallback<Long>() {
                @Override
                public Long doInTransaction(TransactionStatus status) {
                    // Only OIDs registered through registerCachedOids are serialized.
                    Map<Integer, String> idToOidMap = getCachedOidsMap();
                    DomainTreeSerializer builder = new DomainTreeSerializer(idToOidMap, output);

                    // Note that current value rather than next one must be used
                    Long revision =
                        dbOperations.queryForObject("SELECT CURRVAL ('domain_tree_revision')", Long.class);

                    // Same shape and ordering as the query in getTree(Collection), but joined
                    // against cached_oids. FOR UPDATE locks the rows read until the transaction
                    // ends.
                    String sqlQuery =
                        "SELECT id, node_path, name, comment, host_identity, last_connection_time, "
                            + "policy_counter, full_status, oid_id, value " + "FROM domain_tree LEFT JOIN "
                            + "(SELECT domain_id, status.oid_id, value " + "FROM status INNER JOIN "
                            + "cached_oids ON cached_oids.oid_id = status.oid_id) "
                            + "ON id = domain_id WHERE parent_path IS NOT NULL ORDER BY node_path ASC FOR UPDATE";
                    dbOperations.getJdbcOperations().query(sqlQuery, builder);
                    // The count of unplaced hosts is read in the same transaction and handed to
                    // the serializer before finish is called.
                    builder.setNewHostCount(queryNewHostCount());
                    builder.finish();
                    return revision;
                }
            }));
    }

    /**
     * Streams only what changed after baseRevision. A BaseRevisionExpiredException raised inside
     * the callback arrives wrapped and is unwrapped here, while any other wrapped exception is
     * thrown again as it is.
     */
    public long getTreeChanges(final long baseRevision, final OutputStream output,
        final Long maxKnownLastConnectionTime) throws BaseRevisionExpiredException {
        try {
            return dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Long>(logger, "querying domain tree changes",
                    new TransactionCallback<Long>() {
                        @Override
                        public Long doInTransaction(TransactionStatus status) {
                            return getTreeChangesInTransaction(baseRevision, maxKnownLastConnectionTime, output);
                        }
                    }));
        } catch (CheckedExceptionWrapper e) {
            // The wrapper is passed to rethrowIfIs with the declared checked type. A wrapper that
            // comes back from that call is thrown again unchanged.
            e.rethrowIfIs(BaseRevisionExpiredException.class);
            throw e;
        }
    }

    /**
     * Gets changes of domain tree in the context of current transaction.
     *
     * @return revision of the tree
     */
    private Long getTreeChangesInTransaction(final long baseRevision, Long maxKnownLastConnectionTime,
        final OutputStream output) {
        // Same cached OID set as getTree(OutputStream), so a snapshot and its later changes use
        // the same OIDs.
        Map<Integer, String> idToOidMap = getCachedOidsMap();
        Long baseRevisionAsLong = asLong(baseRevision);

        // Note that current value rather than next one must be used
        Long revision = dbOperations.queryForObject("SELECT CURRVAL ('domain_tree_revision')", Long.class);
        long currentRevision = revision;

        // Revision difference must be less than NUMBER_OF_HISTORY_REVISIONS_STORED
        if (baseRevision + NUMBER_OF_HISTORY_REVISIONS_STORED <= currentRevision) {
            // doInTransaction cannot declare checked exceptions, so the exception is wrapped.
            // Leaving the callback with this unchecked wrapper ends the transaction before
            // anything is serialized.
            throw new CheckedExceptionWrapper(new BaseRevisionExpiredException());
        }

        // setLastConnectionTime does not move a row's revision, so connection times are found
        // through their own query instead of the revision filter.
        Map<Long, Long> lastConnectionTimeChanges =
            getLastConnectionTimeChangesInTransaction(maxKnownLastConnectionTime);
        DomainTreeChangesSerializer builder =
            new DomainTreeChangesSerializer(idToOidMap, output, lastConnectionTimeChanges);

        // Same row shape as the full tree, restricted to rows stamped after the base revision.
        String sqlQuery =
            "SELECT id, node_path, name, comment, host_identity, last_connection_time, "
                + "policy_counter, full_status, oid_id, value " + "FROM domain_tree LEFT JOIN "
                + "(SELECT domain_id, status.oid_id AS oid_id, value " + "FROM status INNER JOIN "
                + "cached_oids ON cached_oids.oid_id = status.oid_id) "
                + "ON id = domain_id WHERE revision > ? AND parent_path IS NOT NULL ORDER BY node_path ASC";
        dbOperations.getJdbcOperations().query(sqlQuery, builder, baseRevisionAsLong);

        // Deleted ids go to the same builder as two-column rows whose second value is the literal
        // 'deleted', taken from the deletion records newer than the base revision.
        sqlQuery = "SELECT id, 'deleted'" + "FROM deleted_domains WHERE revision > ? ";
        dbOperations.getJdbcOperations().query(sqlQuery, builder, baseRevisionAsLong);

        // The unplaced-host count is sent with every change set, not only when it changed.
        builder.setNewHostCount(queryNewHostCount());
        builder.finish();
        return revision;
    }

    /**
     * Gets cached OIDs as a map from their IDs to OID strings.
     *
     * @return map from OID IDs to OID strings
     */
    private Map<Integer, String> getCachedOidsMap() {
        // The capacity of 256 is only an initial sizing; the map grows as needed.
        final Map<Integer, String> oidIdToOidMap = new HashMap<Integer, String>(256);
        dbOperations.getJdbcOperations().query("SELECT oid_id, oid FROM cached_oids JOIN oid_dictionary ON oid_id = id",
            new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    // Keys are the dictionary ids as Integer, the same key type the serializers
                    // and OidDictionary maps use.
                    oidIdToOidMap.put((Integer) rs.getObject(1), rs.getString(2));
                }
            });
        return oidIdToOidMap;
    }

    /**
     * Gets count of new hosts (not added to the domain tree).
     *
     * @return count of new hosts
     */
    private int queryNewHostCount() {
        // Counts the rows with NULL parent_path, which are hosts not yet placed in the tree.
        return dbOperations.queryForInt("SELECT COUNT(*) FROM domain_tree WHERE parent_path IS NULL");
    }

    /**
     * Gets last connection time changes that did happen after the given.
     *
     * @param maxKnownLastConnectionTime max last connection time known by the caller
     *
     * @return map containing last connection times of hosts that connected to the server after current max
     *         last connection time known by the caller
     */
    private Map<Long, Long> getLastConnectionTimeChangesInTransaction(Long maxKnownLastConnectionTime) {
        // A null limit is treated as 0, so every placed domain with a positive last connection
        // time is reported.
        Long maxTime = maxKnownLastConnectionTime == null ? asLong(0l) : maxKnownLastConnectionTime;

        final Map<Long, Long> hostIdToLastConnectionTimeMap = new HashMap<Long, Long>();
        // New hosts are excluded by the parent_path check, as they are from the tree queries.
        String sqlQuery = "SELECT id, last_connection_time FROM domain_tree "
            + "WHERE last_connection_time > ? AND parent_path IS NOT NULL";
        dbOperations.getJdbcOperations().query(sqlQuery, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                // Both columns are read as Long objects, which gives a domain id to connection
                // time map.
                Long domainId = (Long) resultSet.getObject(1);
                Long lastConnectionTime = (Long) resultSet.getObject(2);
                hostIdToLastConnectionTimeMap.put(domainId, lastConnectionTime);
            }
        }, maxTime);

        return hostIdToLastConnectionTimeMap;
    }

    /**
     * Maps each placed domain that has a policy counter to that counter's string value. Unplaced
     * hosts and domains without a counter are left out.
     */
    public Map<Long, String> getPolicyCounters() {
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Map<Long, String>>(logger, "querying policy counters",
                new TransactionCallback<Map<Long, String>>() {
                    @Override
                    public Map<Long, String> doInTransaction(TransactionStatus status) {
                        final Map<Long, String> policyCounters = new HashMap<Long, String>();
                        String sqlQuery = "SELECT id, policy_counter FROM "
                            + "domain_tree WHERE parent_path IS NOT NULL AND policy_counter IS NOT NULL";
                        dbOperations.getJdbcOperations().query(sqlQuery, new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs) throws SQLException {
                                Long domainId = (Long) rs.getObject(1);
                                String policyCounter = rs.getString(2);
                                policyCounters.put(domainId, policyCounter);
                            }
                        });
                        return policyCounters;
                    }
                }));
    }

    @Override
    public Map<Long, long[]> add(final Map<Long, ? extends List<? extends Domain>> parentIdsToChildren)
        throws DuplicateHostIdentityException {
        // The map, every child list and every child are checked before the transaction starts. A
        // child that still has a parent or children is rejected.
        checkForNullAndSubTrees(parentIdsToChildren);
        try {
            return dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Map<Long, long[]>>(logger, "adding domains",
                    new TransactionCallback<Map<Long, long[]>>() {
                        @Override
                        public Map<Long, long[]> doInTransaction(TransactionStatus status) {
                            return addDomainsInTransaction(parentIdsToChildren);
                        }
                    }));
        } catch (CheckedExceptionWrapper e) {
            // Duplicate-key failures are raised wrapped inside the transaction and come out here
            // as the declared DuplicateHostIdentityException.
            e.rethrowIfIs(DuplicateHostIdentityException.class);
            throw e;
        }
    }

    /**
     * Adds new domains in context of current transaction.
     *
     * @param parentIdsToChildren parent ids as map keys; lists of children domains as map values
     *
     * @return map with parent domain Ids as keys and arrays with corresponding added child domain Ids as
     *         values
     */
    private Map<Long, long[]> addDomainsInTransaction(Map<Long, ? extends List<? extends Domain>> parentIdsToChildren) {
        try {
            // null is removed only from the path lookup. The loop below still visits the null key,
            // and its children are inserted with parentIdToParentPath.get(null) as their
            // parent_path.
            Set<Long> parentIdsWithoutNull = new HashSet<Long>(parentIdsToChildren.keySet());
            parentIdsWithoutNull.remove(null);
            // A child's parent_path is the parent's node_path, so the paths of all parents are
            // fetched with one call.
            Map<Long, String> parentIdToParentPath = dbOperations.getDomainNodePaths(parentIdsWithoutNull, true);
            // The capacity is 1.5 times the entry count, so the default 0.75 load factor holds
            // every entry without rehashing. For example, 4 parents give a capacity of 6.
            Map<Long, long[]> parentIdToChildIds =
                new HashMap<Long, long[]>(parentIdsToChildren.size() + parentIdsToChildren.size() / 2);

            for (Map.Entry<Long, ? extends List<? extends Domain>> entry : parentIdsToChildren.entrySet()) {
                Long parentDomainId = entry.getKey();
                List<? extends Domain> children = entry.getValue();

                long[] childIds = new long[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    Domain child = children.get(i);
                    String parentPath = parentIdToParentPath.get(parentDomainId);

                    long childId = child.getId();
                    // An unassigned id of -1 becomes the SQL keyword DEFAULT so that the database
                    // generates the key. Any other id is written into the statement as a decimal
                    // number.
                    String childIdValue = (childId != -1) ? Long.toString(child.getId()) : "DEFAULT";
                    // Each inserted child takes its own value from the revision sequence, so
                    // getTreeChanges sees it as changed.
                    long generatedChildId =
                        dbOperations.insert("INSERT INTO domain_tree "
                            + "(id, parent_path, name, comment, host_identity, last_connection_time, "
                            + "policy_counter, full_status, revision) VALUES (" + childIdValue + ", ?, ?, ?, ?, ?, ?, "
                            + "?, NEXT VALUE FOR domain_tree_revision)", parentPath, child.getName(),
                            child.getComment(), child.getHostIdentity(), child.getLastConnectionTime(),
                            child.getPolicyCounter(), child.isFullStatus());
                    if (childId == -1) {
                        // New domains get the ID generated by the database
                        childId = generatedChildId;
                    }
                    // childIds keeps the order of the children list, so position i in the returned
                    // array belongs to the i-th child given.
                    childIds[i] = childId;
                    // Status is written only for children that carry some. The changes are applied
                    // through the updater for the id the child actually received.
                    if (!child.isStatusInfoEmpty()) {
                        StatusUpdater statusUpdater = statusUpdaterFactory.getInstance(asLong(childId));
                        Map<String, String> statusInfo = child.getStatusInfoCopy();
                        for (Map.Entry<String, String> statusEntry : statusInfo.entrySet()) {
                            String oid = statusEntry.getKey();
                            String value = statusEntry.getValue();
                            statusUpdater.addValue(oid, value);
                        }
                        statusUpdater.applyChanges(StatusCleanupFilters.NULL_STATUS_CLEANUP_FILTER,
                            NullChangedStatusCallback.NULL_CHANGED_STATUS_CALLBACK);
                    }
                }
                // Each parent key, including null, maps to the ids of its inserted children.
                parentIdToChildIds.put(parentDomainId, childIds);
            }
            return parentIdToChildIds;
        } catch (DuplicateKeyException e) {
            throw new CheckedExceptionWrapper(new DuplicateHostIdentityException());
        }
    }

    /**
     * Gets names of properties suitable for named parameter statements.
     *
     * @param domainProperties map of query parameter names and values
     * @return properties names
     */
    private String getPropertyNamesAsList(Map<String, Object> domainProperties) {
        // Builds ":key1, :key2, …" in the map's iteration order.
        String propNames = "";
        for (Map.Entry e : domainProperties.entrySet()) {
            if (propNames.length() > 0) {
                propNames += ", ";
            }
            propNames += ":" + e.getKey();
        }
        return propNames;
    }

    public void update(final Collection<? extends Domain> domains) throws DuplicateHostIdentityException {
        // Each domain must be non-null and flat, with no parent and no children.
        checkForNullAndSubTrees(domains);

        try {
            dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "updating domains", new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        updateInTransaction(domains);
                    }
                }));
        } catch (CheckedExceptionWrapper e) {
            e.rethrowIfIs(DuplicateHostIdentityException.class);
            throw e;
        }
    }

    /**
     * Updates domains in the context of current transaction.
     *
     * @param domains list of Domain objects containing data for the update
     */
    private void updateInTransaction(Collection<? extends Domain> domains) {
        try {
            // One query decides, for every given domain, whether the stored row has full_status
            // set.
            Set<Long> domainIdsHavingFullStatus = queryDomainIdsHavingFullStatus(domains);
            List<Object[]> partialStatusHostArgs = new ArrayList<Object[]>();
            List<Object[]> fullStatusHostArgs = new ArrayList<Object[]>();

            // Set args collections
            for (Domain domain : domains) {
                Long domainId = asLong(domain.getId());
                if (domainIdsHavingFullStatus.contains(domainId)) {
                    // Full-status domains get only their name and comment updated. Their
                    // host_identity and status values stay as stored.
                    fullStatusHostArgs.add(new Object[] { domain.getName(), domain.getComment(), domainId });
                } else {
                    // For the other domains, host_identity is also overwritten, and each status
                    // entry is applied through a status updater in the same transaction.
                    partialStatusHostArgs.add(new Object[] { domain.getName(), domain.getComment(),
                            domain.getHostIdentity(), domainId });
                    StatusUpdater statusUpdater = statusUpdaterFactory.getInstance(domainId);
                    Map<String, String> statusInfo = domain.getStatusInfoCopy();
                    for (Map.Entry<String, String> statusEntry : statusInfo.entrySet()) {
                        String oid = statusEntry.getKey();
                        String value = statusEntry.getValue();
                        statusUpdater.addValue(oid, value);
                    }
                    statusUpdater.applyChanges(StatusCleanupFilters.FULL_STATUS_CLEANUP_FILTER,
                        NullChangedStatusCallback.NULL_CHANGED_STATUS_CALLBACK);
                }
            }

            // Collects the ids whose update touched no row. For the partial-status batch, argument
            // index 3 is the domain id.
            List<Long> unknownIds = new ArrayList<Long>();
            if (partialStatusHostArgs.size() > 0) {
                int[] updateCounts =
                    dbOperations.batchUpdate(
                        "UPDATE domain_tree SET name=?, comment=?, host_identity=?, "
                            + "revision = NEXT VALUE FOR domain_tree_revision WHERE id=?", partialStatusHostArgs);
                dbOperations.getArgumentsForNonEffectiveUpdates(unknownIds, updateCounts, partialStatusHostArgs, 3,
                    Long.class);
            }
            if (fullStatusHostArgs.size() > 0) {
                int[] updateCounts =
                    dbOperations.batchUpdate("UPDATE domain_tree SET name=?, comment=?, "
                        + "revision = NEXT VALUE FOR domain_tree_revision WHERE id=?", fullStatusHostArgs);
                dbOperations.getArgumentsForNonEffectiveUpdates(unknownIds, updateCounts, fullStatusHostArgs, 3,
                    Long.class);
            }
            // An unknown id throws after the status changes were already issued. The exception
            // leaves the transaction callback unchecked, so the whole update is abandoned.
            if (unknownIds.size() > 0) {
                throw new IllegalArgumentException("Cannot find domains: " + unknownIds);
            }
        } catch (DuplicateKeyException e) {
            throw new CheckedExceptionWrapper(new DuplicateHostIdentityException());
        }
    }

    @Override
    public void delete(final long[] domainIds) {
        // An empty array opens no transaction at all.
        AssertUtils.checkParamIsNotNull(domainIds);

        if (domainIds.length > 0) {
            dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback<Object>(logger, "deleting domains", new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus status) {
                        final Collection<String> compositeDomainNodePaths = new ArrayList<String>();
                        final List<Object[]> insertArgs = new ArrayList<Object[]>();
                        // One revision is drawn for the whole call, so every deletion record this
                        // call writes carries the same value.
                        final Long newRevision = getNewRevision();

                        // Hosts are deleted directly, and the paths of composite domains are
                        // collected. The next step then removes each composite domain together
                        // with its whole subtree.
                        deleteDomains(domainIds, newRevision, insertArgs, compositeDomainNodePaths);
                        deleteDescendantDomains(compositeDomainNodePaths, newRevision, insertArgs);

                        // Recording each deleted id with the new revision is what lets
                        // getTreeChanges report it as deleted.
                        dbOperations.batchUpdate("INSERT INTO deleted_domains (id, revision) VALUES (?, ?)",
                            insertArgs);
                        // Pruning runs after the new records are inserted, inside the same
                        // transaction.
                        clearDeletedDomainsHistoryIfNeeded();
                    }
                }));
        }
    }

    private Long getNewRevision() {
        // Advances the sequence, unlike the CURRVAL reads in the tree queries.
        return asLong(dbOperations.queryForLong("SELECT NEXT VALUE FOR domain_tree_revision"));
    }

    /**
     * Deletes domains having the given identifiers and collects data required for logging a record to the
     * revised domain tree info table.
     */
    private void deleteDomains(final long[] domainIds, final Long newRevision, final List<Object[]> insertArgs,
        final Collection<String> compositeDomainNodePaths) {

        final List<Object[]> domainDeleteArgs = new ArrayList<Object[]>();
        // The requested rows are locked. An id with no matching row produces no callback and is
        // skipped without an error.
        dbOperations.queryForUpdate("SELECT id, parent_path, host_identity, node_path "
            + "FROM domain_tree JOIN TABLE (domain_id_in BIGINT=?) ON id = domain_id_in FOR UPDATE",
            new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    String parentPath = rs.getString(2);
                    // Only the empty string marks the root. A NULL parent_path, an unplaced host,
                    // may be deleted.
                    if (parentPath != null && parentPath.isEmpty()) {
                        // Throwing inside the callback stops the transaction before any row has
                        // been deleted.
                        throw new IllegalArgumentException("Root domain cannot be deleted");
                    }

                    // A non-null host_identity means a host, which has no descendants and can be
                    // deleted by id.
                    if (rs.getString(3) != null) {
                        Long domainId = asLong(rs.getLong(1));
                        domainDeleteArgs.add(new Object[] { domainId });
                        insertArgs.add(new Object[] { domainId, newRevision });
                    } else {
                        String nodePath = rs.getString(4);
                        compositeDomainNodePaths.add(nodePath);
                    }
                }
            }, new Object[] { convertLongArrayRemovingDuplicates(domainIds) });
        dbOperations.batchUpdate("DELETE FROM domain_tree WHERE id = ?", domainDeleteArgs);
    }

    /**
     * Conversion of primitive long[] to Long[].
     */
    private Long[] convertLongArrayRemovingDuplicates(long[] domainIds) {
        // The set is sized from the array length so that adding every id does not trigger
        // rehashing.
        Set<Long> uniqueDomainIds = new HashSet<Long>(getHashMapCapacity(domainIds.length));
        for (long domainId : domainIds) {
            uniqueDomainIds.add(asLong(domainId));
        }

        return uniqueDomainIds.toArray(new Long[uniqueDomainIds.size()]);
    }

    /**
     * Deletes domains in the given path collection and collects data required for logging a record to the
     * revised domain tree info table.
     */
    private void deleteDescendantDomains(final Collection<String> compositeDomainNodePaths, final Long newRevision,
        final List<Object[]> insertArgs) {

        final List<Object[]> domainDescendantDeleteArgs = new ArrayList<Object[]>();
        // One locking query per composite path collects the ids beneath it.
        for (String nodePath : compositeDomainNodePaths) {
            // The pattern matches the composite itself and everything below it. "0/5/" matches
            // "0/5/", "0/5/9/" and "0/5/9/12/" but not "0/50/", because the trailing slash ends
            // the prefix.
            dbOperations.queryForUpdate("SELECT id FROM domain_tree WHERE node_path LIKE CONCAT (?, '%')",
                new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        Long domainId = asLong(rs.getLong(1));
                        domainDescendantDeleteArgs.add(new Object[] { domainId });
                        insertArgs.add(new Object[] { domainId, newRevision });
                    }
                }, nodePath);
        }

        // Descendants are deleted and logged with the same revision as the directly requested
        // domains.
        dbOperations.batchUpdate("DELETE FROM domain_tree WHERE id = ?", domainDescendantDeleteArgs);
    }

    /**
     * Clears history of deleted domains if the history storage capacity has likely been exhausted.
     */
    private void clearDeletedDomainsHistoryIfNeeded() {
        // With CURRVAL at 25000, records at revision 15000 or below are removed. getTreeChanges
        // accepts only bases above 25000 − 10000 = 15000 and asks for revisions greater than the
        // base, so the removed records could no longer be requested.
        dbOperations.update("DELETE FROM deleted_domains WHERE revision <= CURRVAL ('domain_tree_revision')-?",
            NUMBER_OF_HISTORY_REVISIONS_STORED);
    }

    @Override
    public void move(final Map<Long, long[]> newParentDomainIdsToDomainIds) {
        AssertUtils.checkParamIsNotNull(newParentDomainIdsToDomainIds);
        // Null parent ids are rejected, so domains cannot be moved back to the unplaced state this
        // way.
        AssertUtils.checkContainsNoNulls(newParentDomainIdsToDomainIds.keySet());

        dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Object>(logger, "moving domains", new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    // The total number of moved ids is used only to size the collections below.
                    int movedDomainsCount = getMovedDomainsCount(newParentDomainIdsToDomainIds.values());

                    final Map<Long, Long> domainIdsToNewParentIds =
                        new HashMap<Long, Long>(getHashMapCapacity(movedDomainsCount));
                    final Map<Long, String> newParentIdsToNodePaths =
                        new HashMap<Long, String>(getHashMapCapacity(newParentDomainIdsToDomainIds.size()));

                    // Locks the new parent rows. The array of parent ids is bound as the single
                    // table parameter.
                    dbOperations.queryForUpdate(
                        "SELECT id, host_identity, node_path "
                            + "FROM domain_tree JOIN TABLE (domain_id_in BIGINT=?) ON id = domain_id_in FOR UPDATE",
                        new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs) throws SQLException {
                                // Column 1 is the parent's own id, which is also its key in the
                                // request map.
                                Long newParentId = (Long) rs.getObject(1);

                                // A host cannot have children, so a host chosen as target aborts
                                // the whole move.
                                if (rs.getString(2) != null) {
                                    throw new IllegalArgumentException("Cannot move domains to domain " + newParentId
                                        + " as it is a host");
                                }

                                newParentIdsToNodePaths.put(newParentId, rs.getString(3));

                                long[] domainIds = newParentDomainIdsToDomainIds.get(newParentId);
                                // Every parent key must map to a non-null id array.
                                AssertUtils.checkParamIsNotNull(domainIds);
                                for (long domainId : domainIds) {
                                    // If an id is listed under two parents, the parent whose row
                                    // is processed last wins.
                                    domainIdsToNewParentIds.put(asLong(domainId), newParentId);
                                }
                            }
                        }, new Object[] { newParentDomainIdsToDomainIds.keySet().toArray() });

                    // Fewer rows than requested parents means some parent ids do not exist. Those
                    // are named in the exception.
                    if (newParentIdsToNodePaths.size() != newParentDomainIdsToDomainIds.size()) {
                        Set<Long> missingDomainIds = new HashSet<Long>(newParentDomainIdsToDomainIds.keySet());
                        missingDomainIds.removeAll(newParentIdsToNodePaths.keySet());
                        throw new IllegalArgumentException("Cannot find domains: " + missingDomainIds);
                    }

                    // All moved rows share one new revision. The descendant update below does not
                    // change revisions.
                    final Long newRevision = getNewRevision();
                    final List<Object[]> updateArgs = new ArrayList<Object[]>(movedDomainsCount);
                    // A LinkedHashMap keeps the order in which the query below returns the
                    // composite domains, and the descendant updates later run in that order.
                    final Map<String, String> compositeDomainNodePathsToNewParentPaths =
                        new LinkedHashMap<String, String>(getHashMapCapacity(movedDomainsCount));

                    // Reads the moved domains in descending node_path order.
                    dbOperations
                        .getJdbcOperations()
                        .query("SELECT id, node_path, host_identity "
                            + "FROM domain_tree JOIN TABLE (domain_id_in BIGINT=?) ON id = domain_id_in "
                            + "ORDER BY node_path DESC", new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet rs) throws SQLException {
                                Long domainId = (Long) rs.getObject(1);
                                // The entry is removed, so any id still left in the map afterwards
                                // had no row.
                                Long newParentId = domainIdsToNewParentIds.remove(domainId);
                                String newParentPath = newParentIdsToNodePaths.get(newParentId);
                                String nodePath = rs.getString(2);

                                // A target path that starts with the moved node's own path lies
                                // inside its subtree. Moving "0/5/" under "0/5/9/" is rejected,
                                // and so is moving a domain under itself.
                                if (newParentPath.startsWith(nodePath)) {
                                    throw new IllegalArgumentException("Cannot move domain with node path " + nodePath
                                        + " to " + newParentPath + " as it is itself or its descendant");
                                }

                                // Argument order matches the batch statement: parent_path,
                                // revision, id.
                                updateArgs.add(new Object[] { newParentPath, newRevision, domainId });
                                // A moved domain that is also a new parent gets its new node path
                                if (newParentIdsToNodePaths.containsKey(domainId)) {
                                    // For example, domain 9 moved under a parent with path "0/3/"
                                    // becomes "0/3/9/", and later rows that target domain 9 use
                                    // this path.
                                    newParentIdsToNodePaths.put(domainId, newParentPath + domainId + '/');
                                }

                                // Only composite domains have descendants, so only they need the
                                // subtree rewrite, keyed by their old node path.
                                if (rs.getString(3) == null) {
                                    compositeDomainNodePathsToNewParentPaths.put(nodePath, newParentPath);
                                }
                            }
                        }, new Object[] { domainIdsToNewParentIds.keySet().toArray() });
                    // Leftover entries are moved ids that matched no row.
                    if (!domainIdsToNewParentIds.isEmpty()) {
                        throw new IllegalArgumentException("Cannot find domains: "
                            + domainIdsToNewParentIds.keySet());
                    }

                    // Moved hosts that carry a policy counter get it passed through the database
                    // function increase_policy_counter. Composite domains and counterless hosts
                    // keep their value.
                    dbOperations
                        .batchUpdate(
                            "UPDATE domain_tree SET parent_path = ?, "
                                + "policy_counter = CASE WHEN host_identity IS NOT NULL AND policy_counter IS NOT NULL "
                                + "THEN increase_policy_counter (policy_counter) ELSE policy_counter END, "
                                + "revision = ? WHERE id = ?", updateArgs);

                    // For each row below a moved composite, the old prefix is replaced in
                    // parent_path by the new parent's path. SUBSTRING is 1-based, so a start of
                    // prefix length + 1 keeps exactly the part after the old prefix. Hosts in the
                    // subtree also get their policy counter increased.
                    String updateDescendantsQuery =
                        "UPDATE domain_tree SET parent_path = CONCAT (?, SUBSTRING (parent_path, ?)), "
                            + "policy_counter = CASE WHEN host_identity IS NOT NULL AND policy_counter IS NOT NULL "
                            + "THEN increase_policy_counter (policy_counter) ELSE policy_counter END "
                            + "WHERE node_path LIKE ?";
                    for (Map.Entry<String, String> entry : compositeDomainNodePathsToNewParentPaths.entrySet()) {
                        String nodePath = entry.getKey();
                        String newParentRootPath = entry.getValue();
                        // Takes the old parent path from the node path. For "0/5/9/", the search
                        // for '/' starts at index 4 and finds index 3, giving "0/5/".
                        String oldParentRootPath = nodePath.substring(0, nodePath.lastIndexOf('/', nodePath.length()
                            - 2) + 1);
                        // In the example, the start is 4 + 1 = 5. With a new parent path of
                        // "0/7/", a descendant with parent_path "0/5/9/12/" becomes "0/7/" +
                        // "9/12/" = "0/7/9/12/".
                        Integer relativeParentPathStart = asInteger(oldParentRootPath.length() + 1);
                        dbOperations.update(updateDescendantsQuery, newParentRootPath, relativeParentPathStart,
                            nodePath + '%');
                    }
                }
            }));
    }

    private int getMovedDomainsCount(Collection<long[]> domainIdsCollection) {
        // Sums the lengths of the id arrays. Duplicate ids are counted each time they appear.
        int domainCount = 0;
        for (long[] domainIds : domainIdsCollection) {
            domainCount += domainIds.length;
        }
        return domainCount;
    }

    @Override
    public void updateRevision(final long domainId) {
        dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Void>(logger, "updating revision", new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus txStatus) {
                    // A fresh sequence value makes the domain appear in the next getTreeChanges
                    // result even though none of its columns changed.
                    dbOperations.update("UPDATE domain_tree SET revision = NEXT VALUE FOR domain_tree_revision "
                        + "WHERE id=?", asLong(domainId));
                    return null;
                }
            }));
    }

    @Override
    public void setLastConnectionTime(final long domainId, final Long lastConnectionTime) {
        dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Void>(logger, "setting last connection time", new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus txStatus) {
                    // The revision is left untouched. Connection-time changes reach clients
                    // through getLastConnectionTimeChangesInTransaction instead.
                    dbOperations.update("UPDATE domain_tree SET last_connection_time=? WHERE id=?",
                        lastConnectionTime, asLong(domainId));
                    return null;
                }
            }));
    }

    @Override
    public Map<String, String> getStatusInfo(final long domainIdLong, final Collection<String> oids) {
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Map<String, String>>(logger, "querying full status info",
                new TransactionCallback<Map<String, String>>() {
                    @Override
                    public Map<String, String> doInTransaction(TransactionStatus txStatus) {
                        Long domainId = asLong(domainIdLong);
                        // The domain's id is checked before any status is read.
                        checkDomainIds(Collections.singleton(domainId));

                        final Map<String, String> statusInfo = new HashMap<String, String>();
                        Object[] args;
                        String query;

                        final Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(oids);
                        // oids is compared with FULL_STATUS by reference, so only that exact
                        // collection selects every stored value. An equal collection of OIDs takes
                        // the filtered branch.
                        if (oids != FULL_STATUS) {
                            query =
                                "SELECT oid_id, value FROM status " + "JOIN TABLE (oid_id_in INT=?) "
                                    + "ON oid_id_in = oid_id WHERE domain_id = ?";
                            // The array of OID ids fills the table parameter and the domain id
                            // fills the second placeholder.
                            args = new Object[] { idToOidMap.keySet().toArray(), domainId };
                        } else {
                            query = "SELECT oid_id, value FROM status WHERE domain_id=?";
                            args = new Object[] { domainId };
                        }

                        dbOperations.getJdbcOperations().query(query, new RowCallbackHandler() {
                            @Override
                            public void processRow(ResultSet resultSet) throws SQLException {
                                Integer oidId = (Integer) resultSet.getObject(1);
                                // The stored id is turned back into its OID string through the
                                // dictionary map built above.
                                String oid = idToOidMap.get(oidId);
                                String value = resultSet.getString(2);
                                statusInfo.put(oid, value);
                            }
                        }, args);

                        return statusInfo;
                    }
                }));

    }

    /**
     * Writes the hosts with a NULL parent_path, the ones not yet placed in the tree, together with
     * their cached-OID status values, to the stream.
     */
    public void getNewHosts(final OutputStream out) {
        dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Void>(logger, "querying new hosts", new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(TransactionStatus status) {
                    Map<Integer, String> idToOidMap = getCachedOidsMap();
                    NewHostsSerializer builder = new NewHostsSerializer(idToOidMap, out);
                    String sqlQuery =
                        "SELECT id, node_path, name, comment, host_identity, last_connection_time, "
                            + "policy_counter, full_status, oid_id, value " + "FROM domain_tree LEFT JOIN "
                            + "(SELECT domain_id, status.oid_id, value " + "FROM status INNER JOIN "
                            + "cached_oids ON cached_oids.oid_id = status.oid_id) "
                            + "ON id = domain_id WHERE parent_path IS NULL";
                    // The query is run through the named parameter template with an oid_ids entry,
                    // and the builder writes each row to the stream before finish is called.
                    dbOperations.getNamedParameterJdbcOperations().query(sqlQuery,
                        asMap(entry("oid_ids", idToOidMap.keySet())), builder);
                    builder.finish();

                    return null;
                }
            }));
    }

    @Override
    public Map<String, Integer> getDomainMibVersions(final long domainId, final Map<String, MIB> oidToMibMap) {
        // The map must be non-null and must not map any OID to a null MIB.
        AssertUtils.checkParamIsNotNull(oidToMibMap);
        AssertUtils.checkContainsNoNulls(oidToMibMap.values());

        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Map<String, Integer>>(logger, "querying MIB versions",
                new TransactionCallback<Map<String, Integer>>() {
                    @Override
                    public Map<String, Integer> doInTransaction(TransactionStatus status) {
                        final List<String> mibVersionOids = new ArrayList<String>();
                        for (String productOid : oidToMibMap.keySet()) {
                            // Each product OID is extended with the suffix ".2.4" to form the OID
                            // under which the version is stored.
                            String mibVersionOid = productOid + ".2.4";
                            mibVersionOids.add(mibVersionOid);
                        }
                        // Only versions whose OIDs are known to the dictionary can be looked up.
                        final Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(mibVersionOids);
                        // The result is keyed by product OID, not by the extended version OID.
                        return getMibVersionsForDomain(domainId, idToOidMap, oidToMibMap);
                    }
                }));
    }

    private Map<String, Integer> getMibVersionsForDomain(long domainId, final Map<Integer, String> idToOidMap,
        Map<String, MIB> oidToMibMap) {
        // The domain's node path is the prefix matched by the subtree queries below.
        String parentNodePath =
            dbOperations.getDomainNodePaths(asSet(asLong(domainId)), true).get(asLong(domainId));
        if (idToOidMap.isEmpty()) {
            return getLatestMibVersions(oidToMibMap);
        }
        if (hostsWithoutStatusFound(idToOidMap, parentNodePath)) {
            return getLatestMibVersions(oidToMibMap);
        }
        final String sql;
        // A host is answered from its own status rows.
        if (dbOperations.queryIsHost(domainId)) {
            sql =
                "SELECT oid_id, value max_mib_version " + "FROM status JOIN TABLE (oid_id_in INT=(:oidIds)) "
                    + "ON oid_id_in = oid_id WHERE domain_id = :domainId "
                    // Select only numeric MIB versions
                    + "AND value REGEXP '\\d+'";
        } else {
            if (emptyDomainsFound(parentNodePath)) {
                return getLatestMibVersions(oidToMibMap);
            }
            // For a composite domain, parent_path LIKE nodePath% covers every descendant but not
            // the domain itself, and the highest value per version OID is kept.
            sql =
                "SELECT oid_id, MAX (value) max_mib_version FROM domain_tree AS children JOIN "
                    + "(SELECT domain_id, oid_id, value FROM status JOIN TABLE (oid_id_in INT=(:oidIds)) "
                    + "ON oid_id_in = oid_id WHERE value REGEXP '\\d+') AS f_status ON domain_id = children.id "
                    + "WHERE children.parent_path LIKE CONCAT (:nodePath, '%') GROUP BY f_status.oid_id";
        }
        final Map<String, Integer> result = new HashMap<String, Integer>(idToOidMap.size());
        try {
            dbOperations.getNamedParameterJdbcOperations().query(
                sql, asMap(entry("domainId", asLong(domainId)), entry("nodePath", parentNodePath),
                    entry("oidIds", idToOidMap.keySet())), new RowCallbackHandler() {
                    @Override
                    public void processRow(ResultSet rs) throws SQLException {
                        int mibVersion = rs.getInt("max_mib_version");
                        // A value of -1 is skipped. Any other value is stored reduced by one, so a
                        // stored 5 yields 4.
                        if (mibVersion != -1) {
                            mibVersion--;
                            Integer oidId = (Integer) rs.getObject("oid_id");
                            String versionOid = idToOidMap.get(oidId);
                            if (!versionOid.endsWith(".2.4")) {
                                throw new IllegalStateException("Product version OID must end with '2.4'");
                            }
                            // Strips the suffix to get the product key back, for example
                            // "1.2.3.2.4" becomes "1.2.3".
                            String productOid = versionOid.substring(0, versionOid.length() - ".2.4".length());
                            result.put(productOid, asInteger(mibVersion));
                        }
                    }
                });
        } catch (EmptyResultDataAccessException e) {
            logger.debug("Empty data set retrieved while collecting MIB versions");
        }
        return result;
    }

    /**
     * Returns true if there are domains under the given path that have no hosts.
     */
    private boolean emptyDomainsFound(String parentNodePath) {
        // A composite domain below the path counts as empty when no host has its node_path as
        // parent_path. The check looks at direct children only, so a domain whose hosts all sit in
        // deeper subdomains also counts as empty.
        final String findEmptyDomainsExpr =
            "SELECT EXISTS (SELECT * FROM domain_tree AS domains LEFT JOIN domain_tree AS hosts "
                + "ON hosts.host_identity IS NOT NULL AND domains.node_path = hosts.parent_path "
                + "WHERE domains.parent_path LIKE CONCAT(?, '%') AND domains.host_identity IS NULL "
                + "AND hosts.id IS NULL)";
        return dbOperations.queryForObject(findEmptyDomainsExpr, Boolean.class, parentNodePath);
    }

    /**
     * Returns true if there are hosts under the given path that have not reported a numeric MIB version.
     */
    private boolean hostsWithoutStatusFound(final Map<Integer, String> idToOidMap, String parentNodePath) {
        // Matches hosts whose node_path starts with the path, which includes the domain itself
        // when it is a host. A host counts only when it has no numeric value for any of the
        // requested version ids.
        final String findHostsWithoutStatusExpr =
            "SELECT EXISTS (SELECT * "
                + " FROM domain_tree AS hosts LEFT JOIN (SELECT domain_id, oid_id FROM status "
                + "JOIN TABLE (oid_id_in INT=(:oidIds)) " + "ON oid_id_in = oid_id WHERE value REGEXP '\\d+') "
                + "AS f_status ON hosts.id = domain_id "
                + "WHERE hosts.node_path LIKE CONCAT (:nodePath, '%') AND hosts.host_identity IS NOT NULL "
                + "AND f_status.oid_id IS NULL)";
        return dbOperations.getNamedParameterJdbcOperations().queryForObject(findHostsWithoutStatusExpr,
            asMap(entry("nodePath", parentNodePath), entry("oidIds", idToOidMap.keySet())), Boolean.class);
    }

    /**
     * Gets latest MIB versions for all MIBs requested
     *
     * @param oidToMibMap map from product OIDs to MIBs used
     * @return map from product OIDs to latest versions of corresponding MIBs used
     */
    private Map<String, Integer> getLatestMibVersions(final Map<String, MIB> oidToMibMap) {
        // Every requested product OID is answered with its MIB's latest version.
        final Map<String, Integer> result = new HashMap<String, Integer>();
        for (Map.Entry<String, MIB> entry : oidToMibMap.entrySet()) {
            result.put(entry.getKey(), asInteger(entry.getValue().getLatestVersion()));
        }
        return result;
    }

    @Override
    public List<Domain> getDomainPath(final long domainId, final Collection<String> oids) {
        // Nulls inside oids are rejected before the transaction starts.
        AssertUtils.checkContainsNoNulls(oids);

        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<List<Domain>>(logger, "querying domain path", new TransactionCallback<List<Domain>>() {
                @Override
                public List<Domain> doInTransaction(TransactionStatus status) {
                    Map<Integer, String> idToOidMap = oidDictionary.getIdToOidMap(oids);
                    Long domainIdObj = asLong(domainId);
                    String nodePath = dbOperations.getDomainNodePaths(asSet(domainIdObj), true).get(domainIdObj);
                    // The node path lists the ancestor ids. "0/5/9/" loses its trailing slash to
                    // become "0/5/9", then turns into "0, 5, 9" for the IN list.
                    nodePath = nodePath.substring(0, nodePath.length() - 1);
                    String ascendantIds = nodePath.replaceAll("/", ", ");

                    // The builder collects one Domain per row group, typed as Domain.
                    DomainListBuilder<Domain> builder = new DomainListBuilder<Domain>(idToOidMap, Domain.class);
                    // The id list is spliced into the SQL text because its length depends on the
                    // depth of the domain. Ordering by node_path returns the root first and the
                    // requested domain last. The OID filter sits in the join condition, so domains
                    // without matching status still appear.
                    String sqlQuery =
                        new StringBuilder("SELECT id, node_path, name, comment, host_identity, "
                            + "last_connection_time, policy_counter, full_status, oid_id, value "
                            + "FROM domain_tree LEFT JOIN status ON id = domain_id "
                            + "AND oid_id IN (:oid_ids) WHERE id IN (").append(ascendantIds).append(") ")
                            .append("ORDER BY node_path ASC").toString();
                    dbOperations.getNamedParameterJdbcOperations().query(sqlQuery,
                        asMap(entry("oid_ids", idToOidMap.keySet())), builder);
                    return builder.getDomains();
                }
            }));
    }

    @Override
    public int getDescendantHostCount(final long domainId) {
        return dbOperations.getTransactionOperations().execute(
            new LoggingTransactionCallback<Integer>(logger, "querying descendant host count",
                new TransactionCallback<Integer>() {
                    @Override
                    public Integer doInTransaction(TransactionStatus status) {
                        Long domainIdObj = asLong(domainId);
                        // The domain's node path is the prefix used by the count query.
                        String domainPath =
                            dbOperations.getDomainNodePaths(asSet(domainIdObj), true).get(domainIdObj);
                        // Counts the hosts whose node_path starts with the path, including the
                        // domain itself when it is a host.
                        String query =
                            "SELECT COUNT(*) FROM domain_tree "
                                + "WHERE node_path LIKE CONCAT (?, '%') AND host_identity IS NOT NULL";
                        Integer count = dbOperations.queryForObject(query, Integer.class, domainPath);
                        return count;
                    }
                }));
    }

    public void setAutoremovalEnabled(boolean autoremovalEnabled) {
        // Stored as a PMS property and read back by isAutoremovalEnabled through
        // Boolean.parseBoolean.
        dbOperations.updatePmsProperties(asMap(entry(AUTOREMOVAL_ENABLED, autoremovalEnabled)));
    }

    @Override
    public boolean isAutoremovalEnabled() {
        // A missing property parses as false.
        return Boolean.parseBoolean(dbOperations.getPmsProperty(AUTOREMOVAL_ENABLED));
    }

    public boolean isAutoremovalEnabledDefault() {
        return DEFAULT_AUTOREMOVAL_ENABLED;
    }

    public void setDisconnectionAge(long disconnectionAge) {
        // Stored as a Long in milliseconds, and read back by getDisconnectedHostTimeout.
        dbOperations.updatePmsProperties(asMap(entry(DISCONNECTION_AGE, asLong(disconnectionAge))));
    }

    @Override
    public long getDisconnectedHostTimeout() {
        // Starts at 0 so that a missing value leads to the default below.
        long discAge = 0l;
        try {
            // Unboxing a null result into the long throws NullPointerException, which is caught,
            // and discAge stays 0.
            discAge = dbOperations.getPmsProperty(DISCONNECTION_AGE, Long.class);
        } catch (NullPointerException e) {
            // Ignored
        }
        // Zero or negative ages, including a missing one, give the one-week default.
        if (discAge <= 0l) {
            return getDisconnectedHostTimeoutDefault();
        }

        return discAge;
    }

    public long getDisconnectedHostTimeoutDefault() {
        return DEFAULT_DISCONNECTION_AGE;
    }

    public void setRemovalDelay(long removalDelay) {
        // Stored as a Long in milliseconds, and read back by getDisconnectedHostRemovalDelay.
        dbOperations.updatePmsProperties(asMap(entry(REMOVAL_DELAY, asLong(removalDelay))));
    }

    @Override
    public long getDisconnectedHostRemovalDelay() {
        try {
            // Only a failed read, such as a missing value being unboxed, falls back to the
            // default. A stored zero or negative delay is returned unchanged.
            return dbOperations.getPmsProperty(REMOVAL_DELAY, Long.class);
        } catch (NullPointerException e) {
            return getDisconnectedHostRemovalDelayDefault();
        }
    }

    public long getDisconnectedHostRemovalDelayDefault() {
        return DEFAULT_REMOVAL_DELAY;
    }

    /**
     * Checks if all the domain ids exist
     *
     * @param longSet domain ids to check.
     */
    private void checkDomainIds(final Set<Long> longSet) {
        // The returned paths are discarded, so any check happens inside getDomainNodePaths.
        dbOperations.getDomainNodePaths(longSet, true);
    }

    /**
     * Gets ids of all domains having full status among given domains.
     *
     * @param domains domains to work with
     *
     * @return all ids of all domains having full status among given domains
     */
    private Set<Long> queryDomainIdsHavingFullStatus(Collection<? extends Domain> domains) {
        // All ids go into one IN query through a named list parameter. Ids not present in the
        // table simply do not appear in the result.
        Collection<Long> domainIds = DomainTreeUtils.getDomainIdList(domains);
        List<Long> domainIdsHavingFullStatus =
            dbOperations.query("SELECT id FROM domain_tree WHERE id IN (:domainIds) AND full_status=true",
                new SingleColumnRowMapper<Long>(), asMap(entry("domainIds", domainIds)));
        return new HashSet<Long>(domainIdsHavingFullStatus);
    }

    private void checkForNullAndSubTrees(final Map<Long, ? extends List<? extends Domain>> parentDomainIdsToChildren) {
        // Checks the map itself, then every child list with the collection overload.
        AssertUtils.checkParamIsNotNull(parentDomainIdsToChildren);
        for (List<? extends Domain> domains : parentDomainIdsToChildren.values()) {
            checkForNullAndSubTrees(domains);
        }
    }

    /**
     * Only flat domains are accepted. Each must be non-null, have no parent and no children, so a
     * domain holding even one child is rejected.
     */
    private void checkForNullAndSubTrees(final Collection<? extends Domain> domains) {
        AssertUtils.checkParamIsNotNull(domains);

        for (Domain domain : domains) {
            AssertUtils.checkParamIsNotNull(domain);
            AssertUtils.checkParam(domain.getParent() == null, "Sub-trees as parameters are not supported");
            AssertUtils.checkParam(domain.getChildCount() == 0, "Sub-trees as parameters are not supported");
        }
    }

} // end of class
