/*
 * Stores per-domain policy item values in a table chosen by the subclass, with one row per domain,
 * OID id and user id. Rows under the BuiltinUser.FSPMS user id are read alongside rows under a
 * given user id, and distribute reads that user's rows against the FSPMS rows of the same domain
 * and OID. Every method turns OID strings into integer ids through the shared oidDictionary before
 * touching SQL. Read paths join domain_tree, order rows by oid_id, node_path and user_id, and let
 * a callback handler build the returned map. Write paths use plain or batch updates, and discard
 * removes a user's rows.
 */
package com.telteno.fspms.service.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.policy.PolicyItem;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.domain.DomainListBuilder;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.policy.changes.PolicyChangesRowCallback;
import com.telteno.fspms.users.BuiltinUser;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;

import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.normalizeNullOrEmptyToNull;
import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * S is the value type taken by the write methods, and G is the value type in the maps built by the
 * read-side handlers.
 */
public abstract class PolicyItemRepository<S, G> {
    protected final DbOperations dbOperations;

    /**
     * A two-way map between integer oid_id and OID string, fetched once in the constructor: getKey
     * turns a string into an id, and get turns an id back into a string.
     */
    protected final BidiMap<Integer, String> oidDictionary;

    protected final TreeRepository treeRepository;

    public PolicyItemRepository(DbOperations dbOperations, OidRepository oidRepository, TreeRepository treeRepository) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.treeRepository = treeRepository;
    }

    /**
     * Reads the rows of both the FSPMS user and userId for every domain in ascendantIds, and lets
     * the handler build the items for domainId. Ordering by oid_id, then node_path, then user_id
     * hands each OID's rows to the handler together, sorted by path and then by user id.
     */
    public Map<String, PolicyItem<G>> getPolicyItems(final long domainId, final Set<Long> ascendantIds, final long userId) {
        final PolicyItemCallbackHandler<G> rowCallbackHandler = new PolicyItemCallbackHandler<>(domainId, getValueFieldName(), oidDictionary);
        dbOperations.getNamedParameterJdbcOperations().query("SELECT t.domain_id, oid_id, user_id, t." + getValueFieldName() + ", node_path FROM " + getTableName()
                + " t JOIN domain_tree ON domain_tree.id = t.domain_id WHERE user_id IN (:user_ids) AND domain_tree.id IN (:ascendant_ids) ORDER BY oid_id, node_path, user_id",
            asMap(entry("user_ids", asList(BuiltinUser.FSPMS.getUserId(), userId)), entry("ascendant_ids", ascendantIds)),
            rowCallbackHandler);
        return rowCallbackHandler.getPolicyItems();
    }

    /**
     * Null oid or value is rejected here before the one-entry map is built; ImmutableMap.of would
     * also reject a null.
     */
    public void setPolicyItem(final long domainId, final String oid, final S value, final long userId) {
        requireNonNull(oid);
        requireNonNull(value);
        setPolicyItems(domainId, ImmutableMap.of(oid, value), userId);
    }

    /**
     * Save the values of the policy items with the specified oids for the specified domain. Each value overrides the
     * inherited value. No changes in the database is performed if the value of the policy items are equal to the
     * already stored one.
     *
     * @param domainId The target domain
     * @param oidToValues The items to set. Each item is a pair of the OID of the related MIB item and the actual value to set
     * @param userId The administrator modifying the item
     */
    public void setPolicyItems(final long domainId, final Map<String, S> oidToValues, final long userId) {
        // With an empty map nothing runs, not even the domain existence check.
        if (!oidToValues.isEmpty()) {
            treeRepository.getNodePath(domainId); // check existence of the corresponding domain

            // Holds only OIDs that already have a row for this domain and user whose stored value
            // differs from the requested one.
            final Map<Integer, S> oidsToUpdateValue = new HashMap<>();
            // Starts with every requested OID; each row the query finds is removed below, so what
            // is left has no row yet. For example, requesting {A: 1, B: 2} when only A is stored
            // with 1 updates nothing and inserts only B, while a stored A of 5 would also update
            // A.
            final Map<Integer, S> valuesForInsert = new HashMap<>(oidToValues.entrySet().stream().collect(toMap(e -> oidDictionary.getKey(e.getKey()), Entry::getValue)));
            dbOperations.getNamedParameterJdbcOperations().query(
                    "SELECT oid_id, " + getValueFieldName() + " FROM " + getTableName()
                            + " WHERE domain_id = :domainId AND user_id = :userId AND oid_id IN (:oids)",
                    ImmutableMap.of("domainId", domainId, "userId", userId, "oids", oidToValues.keySet().stream().map(oidDictionary::getKey).collect(toList())),
                    (RowCallbackHandler) rs -> {
                        final int oidId = rs.getInt(1);
                        final S value = oidToValues.get(oidDictionary.get(oidId));
                        // An equal stored value causes no update; the OID is still removed from
                        // the insert set.
                        if (!Objects.equals(value, rs.getObject(2))) {
                            oidsToUpdateValue.put(oidId, value);
                        }
                        valuesForInsert.remove(oidId);
                    });

            // The two maps never share an OID, so the update and the insert touch different rows
            // and their order does not matter.
            updatePolicyItems(domainId, oidsToUpdateValue, userId);
            insertPolicyItems(domainId, valuesForInsert, userId);
        }
    }

    /**
     * Sends one batch entry per OID, with arguments in the order of the placeholders: value,
     * domain, OID id, user. An empty map sends nothing.
     */
    protected void updatePolicyItems(final long domainId, final Map<Integer, S> oidToValues, final long userId) {
        if (!oidToValues.isEmpty()) {
            dbOperations.batchUpdate(
                    "UPDATE " + getTableName() + " SET " + getValueFieldName() + " = ?"
                            + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                    oidToValues.entrySet().stream().map(entry -> new Object[]{entry.getValue(), domainId, entry.getKey(), userId}).collect(toList()));
        }
    }

    /**
     * Removes userId's own row for the OID on this domain. If the domain also has an FSPMS row for
     * that OID, it then inserts a userId row with a null value in its place, so the user's entries
     * keep a record for an OID that has an active value there.
     */
    public void resetItem(final long domainId, final String oid, final long userId) {
        requireNonNull(oid);

        treeRepository.getNodePath(domainId); // check existence of the corresponding domain
        final Integer oidId = oidDictionary.getKey(oid);
        dbOperations.update("DELETE FROM " + getTableName() + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                domainId, oidId, userId);

        if (overriddenActiveSettingExists(domainId, oidId)) {
            // The map is built as an anonymous HashMap because ImmutableMap does not accept the
            // null value being stored.
            insertPolicyItems(domainId, new HashMap<Integer, S>(){{
                put(oidId, null);
            }}, userId);
        }
    }

    /**
     * Delegates straight to the row count check.
     */
    private boolean overriddenActiveSettingExists(final long domainId, final Integer oidId) {
        return overriddenRowsExistsInTable(domainId, oidId);
    }

    private boolean overriddenRowsExistsInTable(final long domainId, final Integer oidId) {
        // Counts only FSPMS rows for this domain and OID; rows of other users are ignored.
        int rows = dbOperations.queryForObject("SELECT COUNT(1) FROM " + getTableName() + " WHERE domain_id = ? AND oid_id = ?"
                + " AND user_id = ?", Integer.class, domainId, oidId, BuiltinUser.FSPMS.getUserId());
        return rows > 0;
    }

    /**
     * Insert policy items to domain
     *
     * @param domainId domain identifier
     * @param values map of policy OIDs and policy items values
     * @param userId user identifier
     */
    protected void insertPolicyItems(final Long domainId, final Map<Integer, S> values, final Long userId) {
        // Arguments follow the column list: domain, OID id, user, value. A null value in the map
        // is written as SQL NULL.
        dbOperations.batchUpdate("INSERT INTO " + getTableName() + " (domain_id, oid_id, user_id, " + getValueFieldName() + ") VALUES (?, ?, ?, ?)",
            values.entrySet().stream().map(entry -> new Object[]{domainId, entry.getKey(), userId, entry.getValue()}).collect(toList()));
    }

    /**
     * Returns every row userId has in this table, across all domains, grouped by the handler into
     * a map keyed by OID string and then by domain id.
     */
    public Map<String, Map<Long, G>> getPolicyItemChanges(final Long userId) {
        final String query = "SELECT oid_id, domain_id, " + getValueFieldName() + " FROM " + getTableName()
                + " t JOIN domain_tree ON domain_tree.id = t.domain_id WHERE user_id = :userId ORDER BY oid_id, node_path, user_id";
        final PolicyChangesRowCallback<G> rowCallback = new PolicyChangesRowCallback<>(oidDictionary, getValueFieldName());
        dbOperations.getNamedParameterJdbcOperations().query(query, asMap(entry("userId", userId)), rowCallback);
        return rowCallback.getChangedItems();
    }

    public Map<String, Map<Long, G>> getPolicyItemOverrides(final Collection<String> oids, final long userId,
                                                            final String domainPath) {
        // Each OID string is turned into its id. A string the dictionary does not know yields a
        // null id.
        final Collection<Integer> oidIds = requireNonNull(oids).stream().map(oidDictionary::getKey).collect(toList());
        final String query = "SELECT oid_id, domain_id, " + getValueFieldName() + " FROM " + getTableName()
                + " t JOIN domain_tree ON domain_tree.id = t.domain_id " + (oidIds.isEmpty() ? "" : "AND oid_id IN (:oidIds) ")
                + "WHERE user_id IN (:fspmsUserId, :userId) AND ((node_path LIKE :domainPrefix) OR (LOCATE(node_path, :domainPrefix) > 0)) ORDER BY oid_id, node_path, user_id";
        return queryPolicyItemOverrides(query, asMap(entry("oidIds", normalizeNullOrEmptyToNull(oidIds)),
                entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()), entry("userId", userId), entry("domainPrefix", domainPath + "%")));
    }

    /**
     * Final, so subclasses that build their own query still go through the same handler path.
     * createOverrideCallbackHandler is the hook for changing how rows are collected.
     */
    protected final Map<String, Map<Long, G>> queryPolicyItemOverrides(final String query,
                                                                       final Map<String, Object> args) {
        final OverrideCallbackHandler<G> handler = createOverrideCallbackHandler();
        dbOperations.getNamedParameterJdbcOperations().query(query, args, handler);
        return handler.getResult();
    }

    protected OverrideCallbackHandler<G> createOverrideCallbackHandler() {
        return new OverrideCallbackHandler<>(oidDictionary, getValueFieldName());
    }

    /**
     * Works only on strict descendants of nodePath. The pattern CONCAT(?, '_%') requires at least
     * one more character after nodePath, so the node itself is left untouched.
     */
    public void force(final String nodePath, final String oid, final long userId) {
        requireNonNull(nodePath);
        requireNonNull(oid);

        final Integer oidId = oidDictionary.getKey(oid);

        //1. Remove child subtree override values for the specified oid and userId
        dbOperations.update("DELETE FROM " + getTableName() + " WHERE domain_id IN " +
                "(SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                "AND oid_id = ? AND user_id = ?", nodePath, oidId, userId);

        //2. Create policy items with [NULL] value in subtree for the specified oid with userId
        dbOperations.update("INSERT INTO " + getTableName() + " (domain_id, oid_id, user_id, " + getValueFieldName() + ") " +
                "SELECT domain_id , oid_id, ?, NULL FROM " + getTableName() + " WHERE domain_id IN " +
                "(SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '_%')) " +
                "AND oid_id = ? AND user_id = ?", userId, nodePath, oidId, BuiltinUser.FSPMS.getUserId());
    }

    /**
     * Pairs each userId row under userDomainNodePath (the node itself and its subtree) with the
     * FSPMS row of the same domain and OID. old_item is null when the FSPMS row is missing. The
     * handler sorts the pairs into insert, update and delete arguments and records changes in the
     * returned collector, then the three batches run in that order.
     */
    public PolicyAuditCollector distribute(final long userId, final String userDomainNodePath, final Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final PolicyItemAuditCollector auditCollector = createAuditCollector();
        final DistributeArgsCallbackHandler<G> argsCallbackHandler = new DistributeArgsCallbackHandler<>(
                userId, oidDictionary, domainIdsToAffectedOidsMap, auditCollector);

        dbOperations.query("SELECT user_items.domain_id AS domain_id, user_items.oid_id AS oid_id, user_items." + getValueFieldName() + " AS new_item, "
                        + "active_items." + getValueFieldName() + " AS old_item "
                        + "FROM " + getTableName() + " AS user_items "
                        + "LEFT JOIN " + getTableName() + " AS active_items "
                        + "ON user_items.domain_id = active_items.domain_id AND user_items.oid_id = active_items.oid_id AND active_items.user_id = ? "
                        + "LEFT JOIN domain_tree ON user_items.domain_id = domain_tree.id "
                        + "WHERE user_items.user_id = ? AND node_path LIKE CONCAT(?, '%')",
                argsCallbackHandler, BuiltinUser.FSPMS.getUserId(), userId, userDomainNodePath);

        if (!argsCallbackHandler.getInsertArgs().isEmpty()) {
            // The INSERT lists the value column first, so its arguments have the same shape as the
            // UPDATE's: value, domain, OID id, user.
            dbOperations.batchUpdate("INSERT INTO " + getTableName() + " (" + getValueFieldName() + ", domain_id, oid_id, user_id) VALUES (?, ?, ?, ?)", argsCallbackHandler.getInsertArgs());
        }

        if (!argsCallbackHandler.getUpdateArgs().isEmpty()) {
            dbOperations.batchUpdate("UPDATE " + getTableName() + " SET " + getValueFieldName() + " = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ?", argsCallbackHandler.getUpdateArgs());
        }

        if (!argsCallbackHandler.getDeleteArgs().isEmpty()) {
            dbOperations.batchUpdate("DELETE FROM " + getTableName() + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?", argsCallbackHandler.getDeleteArgs());
        }
        return auditCollector;
    }

    /**
     * Deletes every row of userId in this table across all domains, without any domain or OID
     * filter.
     */
    public void discard(long userId) {
        dbOperations.update("DELETE FROM " + getTableName() + " WHERE user_id = ?", userId);
    }

    /**
     * Returns domains with at least one userId row in this table. Host and OS details are
     * left-joined, so domains without them are still listed.
     */
    public Collection<Domain> queryDomainsWithUserChangesInPolicies(final long userId) {
        final DomainListBuilder builder = new DomainListBuilder();
        dbOperations.query("SELECT domain_tree.id, node_path, node_type, name, comment, host_identity, last_connection_time, policy_counter, external_reference, "
                + "display_name, platform, version, platform_type, architecture, distribution FROM domain_tree "
                + "LEFT JOIN host_connection_info ON domain_tree.id = host_connection_info.domain_id "
                + "LEFT JOIN host_properties ON domain_tree.id = host_properties.domain_id "
                + "LEFT JOIN operating_systems ON operating_systems.id = host_properties.operating_system_id "
                + "WHERE EXISTS "
                + "(SELECT domain_id FROM " + getTableName() + " WHERE domain_tree.id = " + getTableName() + ".domain_id AND user_id = ?)",
                builder, userId);
        return builder.getDomains();
    }

    /**
     * Both names are concatenated straight into every SQL statement here, so they must be plain
     * column and table identifiers.
     */
    protected abstract String getValueFieldName();

    protected abstract String getTableName();

    protected abstract String getDescription();

    /**
     * Hook for a collector subtype, such as one that changes values before they are recorded.
     */
    protected PolicyItemAuditCollector createAuditCollector() {
        return new PolicyItemAuditCollector(getDescription());
    }

}
