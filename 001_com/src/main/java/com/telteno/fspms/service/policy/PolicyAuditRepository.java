package com.telteno.fspms.service.policy;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.policy.PolicyAuditItem;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.users.BuiltinUser;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.normalizeNullOrEmptyToNull;

/**
 * Every public method requires an already active transaction; calling one outside a transaction
 * fails rather than opening a new one.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class PolicyAuditRepository {
    private final DbOperations dbOperations;
    private final BidiMap<Integer, String> oidDictionary;
    private final TreeRepository treeRepository;
    private final TimeSource timeSource;
    private final NamedParameterQuerySplitter querySplitter;

    public PolicyAuditRepository(DbOperations dbOperations, OidRepository oidRepository,
                                 TreeRepository treeRepository, TimeSource timeSource) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.treeRepository = treeRepository;
        this.timeSource = timeSource;
        querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
    }

    /**
     * Gets policy audit items per ancestor domain and OID
     *
     * @param oids oids to get audit items for (all if empty)
     * @param userId current user id
     * @param domainPath domain tree path
     * @return policy audit items per ancestor domain and OID
     */
    public Map<String, Map<Long, PolicyAuditItem>> getPolicyAuditItems(Collection<String> oids, long userId,
                                                                       String domainPath) {
        // An OID absent from the dictionary maps to a null id, which then matches no audit row.
        Collection<Integer> oidIds = Objects.requireNonNull(oids).stream()
                .map(oidDictionary::getKey)
                .collect(Collectors.toList());

        // The OID filter is only added when OIDs were given, so an empty collection returns audit
        // items for all OIDs.
        String auditPoliciesQuery = "SELECT domain_id, oid_id, username, time FROM policy_audit" +
                " JOIN domain_tree ON domain_tree.id = policy_audit.domain_id " + (oidIds.isEmpty() ? "" : "AND oid_id IN (:oidIds) ") +
                "WHERE user_id IN (:fspmsUserId, :userId) AND ((node_path LIKE :domainPath) OR (LOCATE(node_path, :domainPath) > 0)) ORDER BY oid_id, node_path, user_id";

        // The entries from the built-in FSPMS user stand for distributed changes, while the
        // current user's entries are pending ones.
        Map<String, Object> args = asMap(entry("oidIds", normalizeNullOrEmptyToNull(oidIds)),
                                         entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()),
                                         entry("userId", userId),
                                         entry("domainPath", domainPath + "%"));

        AuditItemsCallbackHandler handler = new AuditItemsCallbackHandler(oidDictionary);

        dbOperations.getNamedParameterJdbcOperations().query(auditPoliciesQuery, args, handler);

        return handler.getAuditItems();
    }

    /**
     * Records audit entries for policies changed on the domain.
     * @param domainId current domain id
     * @param oids set of changed oids
     * @param userId current user id
     * @param username current username
     */
    public void policiesUpdated(long domainId, Collection<String> oids, long userId, String username) {
        // Null arguments fail here, before the empty-collection check.
        Objects.requireNonNull(oids);
        Objects.requireNonNull(username);

        if (oids.isEmpty()) {
            return;
        }

        List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());
        // All rows in one call share one timestamp, so the UPDATE's time comparison treats them
        // consistently.
        long currentTime = timeSource.getTime();

        @SuppressWarnings("unchecked")
        Map<String, ?>[] args = oidIds.stream()
                .map(oidId -> asMap(entry("oidId", oidId),
                                    entry("userId", userId),
                                    entry("domainId", domainId),
                                    entry("username", username),
                                    entry("currentTime", currentTime)))
                .toArray(Map[]::new);

        setPolicyAuditItems(args);
    }

    /**
     * Sets policy audit items to batch of effective domains
     * @param args arguments array
     */
    private void setPolicyAuditItems(Map<String, ?>[] args) {
        // The INSERT runs first so that every key has a row; the UPDATE then refreshes rows that
        // already existed. INSERT ... WHERE NOT EXISTS keeps one row per oid, user and domain
        // without relying on a unique key.
        dbOperations.getNamedParameterJdbcOperations()
                .batchUpdate("INSERT INTO policy_audit (domain_id, oid_id, user_id, username, time)" +
                                     " SELECT :domainId, :oidId, :userId, :username, :currentTime FROM DUAL" +
                                     " WHERE NOT EXISTS (SELECT 1 FROM policy_audit WHERE oid_id=:oidId" +
                                     " AND user_id=:userId AND domain_id=:domainId)", args);

        // The time guard keeps a row from moving backwards, so a later audit time is never
        // overwritten by an earlier one. A row inserted just before with the same time is left
        // unchanged.
        dbOperations.getNamedParameterJdbcOperations()
                .batchUpdate("UPDATE policy_audit SET username=:username, time=:currentTime" +
                                     " WHERE oid_id=:oidId AND user_id=:userId AND domain_id=:domainId AND time<:currentTime",
                             args);
    }

    /**
     * Deletes audit entries of reset policies that no longer have settings or restrictions, and records
     * audit entries for policies that were cleared.
     * @param domainId current domain id
     * @param oids set of changed oids
     * @param userId current user id
     * @param username current username
     * @param subTreeOnly true to reset the domains below the given domain instead of the domain itself
     */
    public void policiesReset(long domainId, Collection<String> oids, long userId, String username,
                              boolean subTreeOnly) {
        Objects.requireNonNull(oids);
        Objects.requireNonNull(username);

        if (oids.isEmpty()) {
            return;
        }

        // collect all effective domains
        List<Integer> oidIds = oids.stream().map(oidDictionary::getKey).collect(Collectors.toList());
        // With subTreeOnly the given domain itself is excluded and only its descendants are
        // touched.
        List<Long> domainIds = getDomainIds(domainId, subTreeOnly);

        @SuppressWarnings("unchecked")
        Map<String, ?>[] deleteArgs = getLeftAuditItems(domainIds, oidIds, userId).entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(oidId -> asMap(entry("domainId", entry.getKey()),
                                            entry("oidId", oidId),
                                            entry("userId", userId))))
                .toArray(Map[]::new);

        // Entries are deleted only where the user has neither a setting nor a restriction left, so
        // an entry still backed by other data survives the reset.
        dbOperations.getNamedParameterJdbcOperations().batchUpdate("DELETE FROM policy_audit" +
                                                                           " WHERE domain_id=:domainId AND oid_id=:oidId AND user_id=:userId",
                                                                   deleteArgs);

        // collect ids of domains that were cleared - they should get default audit timestamp...
        Map<Long, Set<Integer>> clearDefaultPolicyAuditItems = new HashMap<>();
        // A setting or restriction whose value column is NULL was cleared rather than removed, so
        // it still gets an audit entry. A domain and OID found in both tables is merged into one
        // set entry.
        includeClearDefaultPolicyAuditItems(clearDefaultPolicyAuditItems, domainIds, oidIds, userId, "policy_settings", "value");
        includeClearDefaultPolicyAuditItems(clearDefaultPolicyAuditItems, domainIds, oidIds, userId, "policy_restrictions", "final");

        long currentTime = timeSource.getTime();

        @SuppressWarnings("unchecked")
        Map<String, ?>[] args = clearDefaultPolicyAuditItems.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(oidId -> asMap(entry("domainId", entry.getKey()),
                                            entry("oidId", oidId),
                                            entry("userId", userId),
                                            entry("username", username),
                                            entry("currentTime", currentTime))))
                .toArray(Map[]::new);

        // If nothing was cleared the argument array is empty and the batch updates write no rows.
        setPolicyAuditItems(args);
    }

    /**
     * Gets audit entries of the user that have neither a policy setting nor a policy restriction left.
     * This is useful for removing audit entries when policy setting or restriction is reset.
     * @param domainIds ids of effective domains
     * @param oidIds ids of oids
     * @param userId current user id
     * @return audit entries as map where key is effective domain id which map to a set of its oids
     */
    private Map<Long, Set<Integer>> getLeftAuditItems(List<Long> domainIds, List<Integer> oidIds, long userId) {
        Map<Long, Set<Integer>> leftPolicyAuditItems = new HashMap<>();

        // The splitter breaks a long domain id list into several queries on the "domainIds"
        // parameter, so large subtrees do not exceed limits on the IN list.
        querySplitter.query(
                "SELECT domain_id, oid_id FROM policy_audit AS pa" +
                " WHERE oid_id IN (:oidIds) AND domain_id IN (:domainIds) AND user_id=:userId" +
                " AND NOT EXISTS (SELECT 1 FROM policy_settings WHERE oid_id=pa.oid_id AND domain_id=pa.domain_id" +
                " AND user_id=:userId) AND NOT EXISTS (SELECT 1 FROM policy_restrictions WHERE" +
                " oid_id=pa.oid_id AND domain_id=pa.domain_id AND user_id=:userId) ORDER BY domain_id, oid_id",
                "domainIds",
                domainIds,
                asMap(entry("oidIds", oidIds), entry("userId", userId)),
                rs -> leftPolicyAuditItems.computeIfAbsent(rs.getLong("domain_id"), id -> new HashSet<>()).add(rs.getInt("oid_id")));

        return leftPolicyAuditItems;
    }

    private void includeClearDefaultPolicyAuditItems(Map<Long, Set<Integer>> clearDefaultPolicyAuditItems,
                                                     List<Long> domainIds, List<Integer> oidIds, long userId,
                                                     String settingsTable, String valueField) {
        // Table and column names are concatenated into the SQL, so only fixed names from this
        // class should be passed here.
        querySplitter.query(
                "SELECT domain_id, oid_id FROM " + settingsTable +
                        " WHERE " + valueField + " IS NULL AND oid_id IN (:oidIds) AND domain_id IN (:domainIds) AND user_id=:userId" +
                        " ORDER BY domain_id, oid_id",
                "domainIds",
                domainIds,
                asMap(entry("oidIds", oidIds), entry("userId", userId)),
                rs -> clearDefaultPolicyAuditItems.computeIfAbsent(rs.getLong("domain_id"), id -> new HashSet<>()).add(rs.getInt("oid_id")));
    }

    /**
     * Gets domain ids for {@link #policiesReset(long, Collection, long, String, boolean)}
     * @param domainId current domain id
     * @param subTreeOnly true to get the domains below the given domain
     * @return ids of the domains below the given domain, or the given domain id only
     */
    private List<Long> getDomainIds(long domainId, boolean subTreeOnly) {
        if (subTreeOnly) {
            String nodePath = treeRepository.getNodePath(domainId);
            // The '_%' suffix needs at least one more character after the parent's path, so the
            // parent domain itself is left out.
            return dbOperations.queryForList("SELECT id FROM domain_tree domains WHERE node_path LIKE CONCAT(?, '_%')",
                                             Long.class, nodePath);
        } else {
            return Collections.singletonList(domainId);
        }
    }

    /**
     * Moves the user's pending audit entries to the built-in FSPMS user. FSPMS entries that the
     * user also has are deleted first, since the UPDATE would otherwise produce two rows for the
     * same oid and domain.
     */
    public void policiesDistributed(long userId) {
        dbOperations.getNamedParameterJdbcOperations()
                .update("DELETE FROM policy_audit WHERE user_id = :fspmsUserId AND EXISTS ( SELECT 1 FROM (SELECT oid_id, domain_id FROM policy_audit" +
                                " WHERE user_id = :currentUserId) AS temp WHERE temp.oid_id = policy_audit.oid_id and temp.domain_id=policy_audit.domain_id)",
                        asMap(entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()),
                                entry("currentUserId", userId)));

        dbOperations.getNamedParameterJdbcOperations().update("UPDATE policy_audit SET user_id = :fspmsUserId, time = :time WHERE user_id = :currentUserId",
                asMap(entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()),
                        entry("time", timeSource.getTime()),
                        entry("currentUserId", userId)));
    }

    /**
     * Dropping pending changes removes only the user's own entries; the distributed FSPMS entries
     * remain.
     */
    public void policiesDiscarded(long userId) {
        dbOperations.update("DELETE FROM policy_audit WHERE user_id = ?", userId);
    }
}
