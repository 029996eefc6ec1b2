/*
 * Stores free-text notes on policy settings in the setting_notes table, one row per domain, oid id
 * and user, each stamped with the author's username and a time. Reads come in three shapes: rows
 * across a set of ascendant domains for a user and the built-in FSPMS user, rows owned by one
 * user, and rows around a domain path. Each read streams its rows through a row handler that
 * builds SettingNote objects. Writes are batch inserts and updates, and distribute copies a user's
 * rows onto the FSPMS user's rows.
 */
package com.telteno.fspms.service.policy.notes;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.SystemTime;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.policy.PolicyItem;
import com.telteno.fspms.api.policy.SettingNote;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.policy.DistributeArgsCallbackHandler;
import com.telteno.fspms.service.policy.OverrideCallbackHandler;
import com.telteno.fspms.service.policy.PolicyAuditCollector;
import com.telteno.fspms.service.policy.PolicyItemAuditCollector;
import com.telteno.fspms.service.policy.PolicyItemRepository;
import com.telteno.fspms.service.policy.changes.NoteChangesRowCallback;
import com.telteno.fspms.users.BuiltinUser;
import com.google.common.annotations.VisibleForTesting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.BidiMap;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.telteno.common.util.FCollections.entry;

/**
 * Propagation.MANDATORY makes Spring throw when a public method is called with no active
 * transaction, so callers must open one first.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
public class SettingNoteRepository extends PolicyItemRepository<String, SettingNote> {

    private static final String NOTE_FIELD = "note";
    private static final String TABLE = "setting_notes";

    /**
     * Supplies the time written into every inserted or updated row; it is read once per batch row,
     * so rows in one batch can carry different times.
     */
    private final TimeSource timeSource;

    @Inject
    public SettingNoteRepository(DbOperations dbOperations, OidRepository oidRepository, TreeRepository treeRepository) {
        // Production wiring uses the system clock; the package-private constructor below lets
        // tests pass their own TimeSource.
        this(dbOperations, oidRepository, treeRepository, SystemTime.systemTime());
    }

    @VisibleForTesting
    SettingNoteRepository(DbOperations dbOperations, OidRepository oidRepository, TreeRepository treeRepository, TimeSource timeSource) {
        super(dbOperations, oidRepository, treeRepository);
        this.timeSource = timeSource;
    }

    @Override
    protected String getValueFieldName() {
        return NOTE_FIELD;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    @Override
    protected String getDescription() {
        return "note";
    }

    @Override
    public Map<String, PolicyItem<SettingNote>> getPolicyItems(long domainId, Set<Long> ascendantIds, long userId) {
        // A new handler is made per call because it collects the items it builds from the rows and
        // hands them back afterwards.
        final SettingNoteCallbackHandler rowCallbackHandler = new SettingNoteCallbackHandler(domainId, getValueFieldName(), oidDictionary);
        // Rows of both the FSPMS user and userId are fetched in one query; ordering by oid_id,
        // then node_path, then user_id gives the handler all rows of one oid together, sorted by
        // node path.
        dbOperations.getNamedParameterJdbcOperations().query("SELECT t.domain_id, oid_id, user_id, note, username, time, node_path " +
                " FROM " + getTableName() + " t JOIN domain_tree ON domain_tree.id = t.domain_id " +
                " WHERE user_id IN (:user_ids) AND domain_tree.id IN (:ascendant_ids) ORDER BY oid_id, node_path, user_id",
                FCollections.asMap(entry("user_ids", Arrays.asList(BuiltinUser.FSPMS.getUserId(), userId)), entry("ascendant_ids", ascendantIds)),
                rowCallbackHandler);
        return rowCallbackHandler.getPolicyItems();
    }

    @Override
    protected void insertPolicyItems(Long domainId, Map<Integer, String> values, Long userId) {
        // Each map entry becomes one row with its oid id and note text; userId is bound twice per
        // row, once as the owning user_id and once for the username subquery.
        dbOperations.batchUpdate("INSERT INTO " + getTableName() + " (domain_id, oid_id, user_id, " + getValueFieldName() + ", username, time) " +
                " VALUES (?, ?, ?, ?, (SELECT username FROM users WHERE id = ?), ?)", values.entrySet()
                .stream()
                .map(entry -> new Object[]{domainId, entry.getKey(), userId, entry.getValue(), userId, timeSource.getTime()})
                .collect(Collectors.toList()));
    }


    @Override
    public Map<String, Map<Long, SettingNote>> getPolicyItemChanges(Long userId) {
        // Only rows owned by userId are read, without the FSPMS rows, and NoteChangesRowCallback
        // groups them into the returned map.
        String query = "SELECT oid_id, domain_id, username, time, " + getValueFieldName() + " FROM " + getTableName() +
                " t JOIN domain_tree ON domain_tree.id = t.domain_id WHERE user_id = :userId ORDER BY oid_id, node_path, user_id";
        final NoteChangesRowCallback rowCallback = new NoteChangesRowCallback(oidDictionary, getValueFieldName());
        dbOperations.getNamedParameterJdbcOperations().query(query, FCollections.asMap(entry("userId", userId)), rowCallback);
        return rowCallback.getChangedItems();
    }

    @Override
    protected void updatePolicyItems(long domainId, Map<Integer, String> oidToValues, long userId) {
        // An empty map is skipped so no empty batch is sent.
        if (!oidToValues.isEmpty()) {
            // Arguments follow the placeholder order: note, user id for the username lookup, time,
            // then domain, oid id and user id in the WHERE clause. Rows that do not already exist
            // are not created here.
            dbOperations.batchUpdate("UPDATE " + getTableName() +
                    " SET note = ?, username = (SELECT username FROM users WHERE id = ?), time = ?" +
                    " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",

                    oidToValues.entrySet()
                    .stream()
                    .map(entry -> new Object[]{entry.getValue(), userId, timeSource.getTime(), domainId, entry.getKey(), userId})
                    .collect(Collectors.toList()));
        }
    }

    @Override
    public Map<String, Map<Long, SettingNote>> getPolicyItemOverrides(Collection<String> oids, long userId, String domainPath) {

        // A null collection throws from Objects.requireNonNull; each oid is turned into its
        // numeric id through the dictionary's reverse lookup.
        final Collection<Integer> oidIds = Objects.requireNonNull(oids)
                .stream()
                .map(oidDictionary::getKey)
                .collect(Collectors.toList());
        // The oid filter sits in the JOIN condition and is left out when no oids are given, so an
        // empty collection returns rows for every oid. LIKE keeps the domain and its descendants,
        // while LOCATE keeps nodes whose path occurs inside the prefix string, such as ancestors:
        // with domainPath /a/b/, a node at /a/b/c/ passes LIKE and one at /a/ passes LOCATE.
        String query = "SELECT oid_id, " + getTableName() + ".domain_id, note, username, time FROM " + getTableName() +
                " JOIN domain_tree ON domain_tree.id = " + getTableName() + ".domain_id " +
                (oidIds.isEmpty() ? "" : "AND oid_id IN (:oidIds) ") +
                "WHERE user_id IN (:fspmsUserId, :userId) AND ((node_path LIKE :domainPrefix) OR (LOCATE(node_path, :domainPrefix) > 0)) ORDER BY oid_id, node_path, user_id";

        return queryPolicyItemOverrides(query, FCollections.asMap(
                entry("oidIds", FCollections.normalizeNullOrEmptyToNull(oidIds)),
                entry("fspmsUserId", BuiltinUser.FSPMS.getUserId()),
                entry("userId", userId),
                entry("domainPrefix", domainPath + "%")));
    }

    @Override
    protected OverrideCallbackHandler<SettingNote> createOverrideCallbackHandler() {
        return new NotesOverrideCallbackHandler(oidDictionary, getValueFieldName());
    }

    @Override
    public void force(String nodePath, String oid, long userId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PolicyAuditCollector distribute(long userId, String userDomainNodePath, Map<Long, Set<String>> domainIdsToAffectedOidsMap) {
        final PolicyItemAuditCollector auditCollector = createAuditCollector();
        final DistributeArgsCallbackHandler<String> argsCallbackHandler = new DistributeArgsCallbackHandler<String>(userId, oidDictionary, domainIdsToAffectedOidsMap, auditCollector) {
            @Override
            protected Object[] createArgArray(String newItem, long domainId, int oidId) {
                // One array shape serves both INSERT and UPDATE because both statements take note,
                // username lookup id, time, domain_id, oid_id and user_id in that order; the row
                // written belongs to FSPMS while the username recorded is userId's.
                return new Object[]{newItem, userId, timeSource.getTime(), domainId, oidId, BuiltinUser.FSPMS.getUserId()};
            }
        };
        // The LEFT JOIN to active_items leaves old_item null where FSPMS has no note yet; the
        // arguments bind in order the FSPMS id, userId and the path prefix for CONCAT.
        dbOperations.query("SELECT user_items.domain_id AS domain_id, user_items.oid_id AS oid_id, user_items." + getValueFieldName() + " AS new_item, active_items." + getValueFieldName() + " AS old_item FROM " +
                        getTableName() + " AS user_items LEFT JOIN " + getTableName() + " AS active_items ON user_items.domain_id = active_items.domain_id AND " +
                        "user_items.oid_id = active_items.oid_id AND active_items.user_id = ? LEFT JOIN domain_tree ON user_items.domain_id = domain_tree.id WHERE user_items.user_id = ? AND node_path LIKE CONCAT(?, '%')",

                argsCallbackHandler,

                new Object[]{BuiltinUser.FSPMS.getUserId(), userId, userDomainNodePath});

        // Each batch runs only when the handler produced arguments for it.
        if (!argsCallbackHandler.getInsertArgs().isEmpty()) {
            dbOperations.batchUpdate("INSERT INTO " + getTableName() + " (note, username, time, domain_id, oid_id, user_id) " +
                            " VALUES (?, (SELECT username FROM users WHERE id = ?), ?, ?, ?, ?)",
                    argsCallbackHandler.getInsertArgs()
            );
        }

        if (!argsCallbackHandler.getUpdateArgs().isEmpty()) {
            dbOperations.batchUpdate("UPDATE " + getTableName() +
                            " SET note = ?, username = (SELECT username FROM users WHERE id = ?), time = ?" +
                            " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                    argsCallbackHandler.getUpdateArgs());
        }

        if (!argsCallbackHandler.getDeleteArgs().isEmpty()) {
            dbOperations.batchUpdate("DELETE FROM " + getTableName() + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?",
                    argsCallbackHandler.getDeleteArgs());
        }

        return auditCollector;
    }

    /**
     * Builds override values the same way SettingNoteCallbackHandler builds items, returning null
     * for rows with no note.
     */
    private static class NotesOverrideCallbackHandler extends OverrideCallbackHandler<SettingNote> {

        public NotesOverrideCallbackHandler(BidiMap oidDictionary, String valueFieldName) {
            super(oidDictionary, valueFieldName);
        }

        @Override
        protected SettingNote getValue(ResultSet rs) throws SQLException {
            final String note = rs.getString("note");
            if (note != null) {
                return new SettingNote(note, rs.getString("username"), rs.getLong("time"));
            }
            return null;
        }
    }

}
