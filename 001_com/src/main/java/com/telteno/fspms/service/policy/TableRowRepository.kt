/*
 * Keeps policy table rows in one table in two layers. Rows whose user_id is the FSPMS built-in
 * user form the active policy; rows under any other user_id hold that user's pending edits, where
 * a NULL row_values marks an active row the user has reset. addTableRows, updateTableRows and
 * resetTableRows write only the authenticated user's layer. getTableRows merges the active and
 * pending rows of a domain and its ascendants into a DomainPolicies, the distribute methods
 * promote pending rows to active while collecting audit entries and affected oids, and discard
 * drops a user's pending rows.
 */
package com.telteno.fspms.service.policy

import com.telteno.common.account.NodePathUtils
import com.telteno.common.db.splitter.NamedParameterQuerySplitter
import com.telteno.common.db.tree.TreeRepository
import com.telteno.common.json.util.toJson
import com.telteno.common.util.AlreadyExistsException
import com.telteno.fspms.api.policy.DomainPolicies
import com.telteno.fspms.api.policy.FloatAsString
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.api.policy.PolicyUtils
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.oid.OidRepository
import com.telteno.fspms.users.BuiltinUser
import com.telteno.fspms.users.BuiltinUser.FSPMS

import java.sql.ResultSet

import javax.inject.Inject

import org.apache.commons.collections4.BidiMap
import org.apache.commons.lang3.StringUtils
import org.springframework.dao.DuplicateKeyException
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

/**
 * tableName is spliced into every SQL string below, so all reads and writes, including the
 * self-joins between the active and pending layers, target that one table. Transactions are
 * declared MANDATORY: where Spring applies this, a call without an existing transaction fails
 * instead of starting one.
 */
@Repository
@Transactional(propagation = Propagation.MANDATORY)
open class TableRowRepository(
        private val dbOperations: DbOperations,
        oidRepository: OidRepository,
        private val treeRepository: TreeRepository,
        private val tableName: String) {

    /**
     * Constructor used for injection; it fixes the table to policy_table_rows, while the primary
     * constructor accepts any table name.
     */
    @Inject
    constructor(dbOperations: DbOperations, oidRepository: OidRepository, treeRepository: TreeRepository)
            : this(dbOperations, oidRepository, treeRepository, "policy_table_rows")

    /**
     * Read once at construction; getKey turns an oid string into the integer stored in oid_id, and
     * getValue turns it back when rows are read.
     */
    private val oidDictionary: BidiMap<Int, String> = oidRepository.oidDictionary
    /**
     * Used only by queryConflictingRowIds for its IN (:row_ids) query; it reaches
     * namedParameterJdbcOperations through a lambda.
     */
    private val querySplitter = NamedParameterQuerySplitter { dbOperations.namedParameterJdbcOperations }

    /**
     * Adds rows to the authenticated user's pending layer for one domain and oid, and the
     * statement order matters. First, an active row with a new row's id is copied into the user's
     * layer unless the user has reset it. Then any reset marker for that id is deleted, and then
     * the new values are inserted. Reusing the id of a row the user reset therefore replaces it,
     * and a DuplicateKeyException from any step becomes an AlreadyExistsException naming the given
     * ids present in the user's layer.
     */
    fun addTableRows(domainId: Long, oid: String, vararg rows: PolicyTableRow) {
        /* Validate row ids before touching the database. */
        rows.forEach { PolicyTableRow.requireValidRowId(it.id) }
        // The returned path is not used; the call is made only for its effect before any write.
        treeRepository.getNodePath(domainId)
        val oidId = oidDictionary.getKey(oid)
        // Every row written below is stored under this user_id.
        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)
        try {
            /* Copy active policy rows with the same ids to user policies unless the user has reset them. */
            insertConflictingRowsFromActivePolicies(domainId, oidId, userId, *rows)

            /* Drop the user's reset markers for these rows before inserting the new values. */
            deleteResetRowsFromUserPolicies(domainId, oidId, userId, *rows)
            insertRowsToUserPolicies(domainId, oidId, userId, *rows)
        } catch (ex: DuplicateKeyException) {
            /* If there is a conflict, we know which row there is a conflict with. */
            throw AlreadyExistsException(PolicyTableRow::class.java, queryConflictingRowIds(domainId, oidId, userId, *rows))
        }
    }

    /**
     * Replaces the rows with ids oldRowIds by newRows in the user's layer. The user's rows for the
     * old ids are deleted. A NULL marker is then added for each old id not reused by a new row
     * that has an active row, so that active row reads as removed. Finally, markers for the new
     * ids are removed and the new values are inserted. Example: oldRowIds [a], a new row b, active
     * row a exists: the user ends with a marker for a and a value row b; with the new row keeping
     * id a, no marker is written and a is just rewritten.
     */
    fun updateTableRows(domainId: Long, oid: String, oldRowIds: Collection<String>, vararg newRows: PolicyTableRow) {
        /* Validate row ids before touching the database. */
        oldRowIds.forEach { PolicyTableRow.requireValidRowId(it) }
        newRows.forEach { PolicyTableRow.requireValidRowId(it.id) }
        treeRepository.getNodePath(domainId)
        val oidId = oidDictionary.getKey(oid)
        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)
        try {
            deleteOverriddenAndResetRowsFromUserPolicies(domainId, oidId, userId, oldRowIds)
            insertResetRowsToUserPoliciesExceptNewRows(domainId, oidId, userId, oldRowIds, *newRows)
            deleteResetRowsFromUserPolicies(domainId, oidId, userId, *newRows)
            insertRowsToUserPolicies(domainId, oidId, userId, *newRows)
        } catch (ex: DuplicateKeyException) {
            throw AlreadyExistsException(PolicyTableRow::class.java, queryConflictingRowIds(domainId, oidId, userId, *newRows))
        }
    }

    /**
     * Parameters bind in order: the user id given to the copied row, the domain, the oid, the
     * FSPMS user id that selects the active row, the row id, and the user id again for the NOT
     * EXISTS check. Nothing is copied when no active row has that id, or when the user already
     * holds a NULL marker for it.
     */
    private fun insertConflictingRowsFromActivePolicies(domainId: Long, oidId: Int, userId: Long, vararg rows: PolicyTableRow) {
        /*
         * Copy values from active policies to user policies unless the user has a reset row for them.
         */
        dbOperations.batchUpdate("INSERT INTO $tableName (domain_id, oid_id, user_id, row_id, row_values) "
                + "SELECT domain_id, oid_id, ?, row_id, row_values "
                + "FROM $tableName active_rows "
                + "WHERE domain_id = ? AND oid_id = ?"
                + " AND user_id = ?" // fspms
                + " AND row_id = ?"
                + " AND NOT EXISTS ("
                + "SELECT id FROM $tableName user_rows WHERE user_rows.domain_id = active_rows.domain_id AND user_rows.oid_id = active_rows.oid_id"
                + " AND user_rows.user_id = ?" // user
                + " AND user_rows.row_id = active_rows.row_id"
                + " AND user_rows.row_values IS NULL)",
                rows.map { arrayOf(userId, domainId, oidId, BuiltinUser.FSPMS.userId, it.id, userId)})

    }

    /**
     * Removes every row the user holds for the old ids, whether it carries values or is a reset
     * marker.
     */
    private fun deleteOverriddenAndResetRowsFromUserPolicies(domainId: Long, oidId: Int, userId: Long, oldRowIds: Collection<String>) {
        dbOperations.batchUpdate("DELETE FROM $tableName"
                + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?"
                + " AND row_id = ?", oldRowIds.map { arrayOf(domainId, oidId, userId, it)})
    }

    /**
     * The SELECT takes its key columns from the FSPMS row, so a marker is written only for ids
     * with an active row on this domain and oid. Ids reused by newRows are left out.
     */
    private fun insertResetRowsToUserPoliciesExceptNewRows(domainId: Long, oidId: Int, userId: Long, oldRowIds: Collection<String>, vararg newRows: PolicyTableRow) {
        val newRowIds = newRows.map { it.id }.toSet()

        dbOperations.batchUpdate("INSERT INTO $tableName (domain_id, oid_id, user_id, row_id, row_values)"
                + " SELECT domain_id, oid_id, ?, row_id, NULL FROM $tableName"
                + " WHERE domain_id = ? AND oid_id = ? AND user_id = ?"
                + " AND row_id = ?",
                oldRowIds.filterNot { newRowIds.contains(it) }
                        .map { arrayOf(userId, domainId, oidId, BuiltinUser.FSPMS.userId, it)})
    }

    /**
     * Only NULL markers match; value rows the user already holds for these ids stay and are still
     * present when the following insert runs.
     */
    private fun deleteResetRowsFromUserPolicies(domainId: Long, oidId: Int, userId: Long, vararg rows: PolicyTableRow) {
        dbOperations.batchUpdate("DELETE FROM $tableName"
                + " WHERE domain_id = ? AND oid_id = ?"
                + " AND user_id = ?"
                + " AND row_id = ?"
                + " AND row_values IS NULL",
                rows.map { arrayOf(domainId, oidId, userId, it.id)})
    }

    /**
     * row_values is stored as the JSON form of the row's values.
     */
    private fun insertRowsToUserPolicies(domainId: Long, oidId: Int, userId: Long, vararg rows: PolicyTableRow) {
        dbOperations.batchUpdate("INSERT INTO $tableName (domain_id, oid_id, user_id, row_id, row_values) VALUES (?, ?, ?, ?, ?)",
                rows.map { arrayOf(domainId, oidId, userId, it.id, it.values.toJson())})
    }

    /**
     * Lists which of the given row ids the user's layer holds for this domain and oid, in the
     * order the query returns them; ids present only in the active layer are not listed.
     */
    private fun queryConflictingRowIds(domainId: Long, oidId: Int, userId: Long, vararg rows: PolicyTableRow): List<String> {
        val conflictingIds = ArrayList<String>(rows.size)
        querySplitter.query("SELECT row_id FROM $tableName"
                + " WHERE domain_id = :domain_id AND oid_id = :oid_id AND user_id = :user_id AND row_id IN (:row_ids)",
                "row_ids",
                rows.map { it.id },
                mapOf("domain_id" to domainId,
                        "oid_id" to oidId,
                        "user_id" to userId)) { conflictingIds.add(it.getString(1)) }

        return conflictingIds
    }

    /**
     * The node path gives both the ascendant id set and this domain's nesting level;
     * queryTableRows then fills the builder from the active rows and the authenticated user's
     * pending rows of those domains.
     */
    fun getTableRows(domainId: Long): DomainPolicies {
        val nodePath = treeRepository.getNodePath(domainId)
        val ascendantIdSet = NodePathUtils.extractIdsAsSet(nodePath)
        val domainNestingLevel = NodePathUtils.nodeNestingLevel(nodePath)

        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)

        val builder = DomainPolicies.domainPolicies()
                .domainId(domainId)
                .domainNestingLevel(domainNestingLevel)

        queryTableRows(domainId, ascendantIdSet, userId, builder)
        return builder.build()
    }

    /**
     * Streams the active rows and this user's rows for all ascendant domains through one handler
     * and fills maps keyed by oid string, then row id. The ORDER BY groups rows by oid and row id,
     * and within a group by node_path, then user_id, so for one row id later rows override earlier
     * ones. tableRowValues ends with the last non-blank value and overriddenOnNodePath with the
     * node it came from. The inherited and added sets tell whether that node was an ascendant or
     * this domain, and changedOnNodePath records the node of the user's rows.
     */
    fun queryTableRows(domainId: Long, ascendantIdSet: Set<Long>, userId: Long, builder: DomainPolicies.Builder) {
        val tableRowValues = HashMap<String, MutableMap<String, List<String>>>()
        val inheritedTableRowIds = HashMap<String, MutableSet<String>>()
        val addedTableRowIds = HashMap<String, MutableSet<String>>()
        val changedOnNodePath = HashMap<String, MutableMap<String, String>>()
        val overriddenOnNodePath = HashMap<String, MutableMap<String, String>>()
        val addedOnAscendantsTableRowIds = HashMap<String, MutableSet<String>>()

        // The previous* fields keep the oid, row id and domain of the last value row, plus the
        // value and node path that row replaced. A following reset row with the same oid and row
        // id can then undo that value row.
        class TableRowsRowCallbackHandler(
                private val changedOnNodePath: HashMap<String, MutableMap<String, String>>,
                private val tableRowValues: HashMap<String, MutableMap<String, List<String>>>,
                private val overriddenOnNodePath: HashMap<String, MutableMap<String, String>>,
                private val domainId: Long,
                private val inheritedTableRowIds: HashMap<String, MutableSet<String>>,
                private val addedOnAscendantsTableRowIds: HashMap<String, MutableSet<String>>,
                private val addedTableRowIds: HashMap<String, MutableSet<String>>
        ) : RowCallbackHandler {

            // -1 and null mean no value row has been seen yet; the fields are not cleared when a
            // new oid or row id begins, so the oid and row id check guards their use.
            private var previousOidId = -1
            private var previousRowId = null as String?
            private var previousNodePath = null as String?
            private var previousValue = null as List<String>?
            private var previousDomainId = -1L

            override fun processRow(rs: ResultSet) {
                val ascendantDomainId = rs.getLong("domain_id")
                val oidId = rs.getInt("oid_id")
                // !! throws if an oid_id has no entry in the dictionary.
                val oid = oidDictionary.getValue(oidId)!!
                val rowId = rs.getString("row_id")
                val value = rs.getString("row_values")
                val nodePath = rs.getString("node_path")
                // Any row not owned by FSPMS, whether a value row or a marker, records its node as
                // changed; a later such row for the same oid and row id overwrites that path.
                if (rs.getLong("user_id") != FSPMS.userId) {
                    changedOnNodePath.computeIfAbsent(oid) { HashMap() }[rowId] = nodePath
                }
                // isBlank treats NULL, empty and whitespace-only row_values alike, so each of them
                // is handled as a reset marker.
                if (!StringUtils.isBlank(value)) {
                    previousDomainId = ascendantDomainId
                    previousOidId = oidId
                    previousRowId = rowId
                    val values = DbPolicyUtils.deserializeStrings(value)

                    /*
                     * Firewall rule priority is a floating-point number whose integer part is a
                     * domain nesting level; replace it with the nesting level of the node the row
                     * comes from.
                     */
                    if (PolicyUtils.isFwRulesTable(oid)) {
                        values[1] = adjustFwRuleNestingLevel(values[1], nodePath)
                    }
                    // put returns the value this row replaces, or null for the first value seen
                    // for this oid and row id; that value is kept for a following reset.
                    previousValue = tableRowValues.computeIfAbsent(oid) { HashMap() }.put(rowId, values)
                    previousNodePath = overriddenOnNodePath.computeIfAbsent(oid) { HashMap() }.put(rowId, nodePath)

                    // Example: active row r on ascendant A, then a user value row r on this domain
                    // D. After A, r is inherited and marked as added on ascendants. After D, r
                    // leaves the inherited set and joins the added set, with previousValue holding
                    // A's value. The removal after the query then takes r out of the added set
                    // again.
                    if (ascendantDomainId != domainId) {
                        inheritedTableRowIds.computeIfAbsent(oid) { HashSet() }.add(rowId)
                        /*
                         * Tracked separately so that rows added on ascendants can be dropped from
                         * the rows added on this domain later.
                         */
                        addedOnAscendantsTableRowIds.computeIfAbsent(oid) { HashSet() }.add(rowId)
                    } else {
                        // Returning null from computeIfPresent removes the oid key when its last
                        // row id goes, so the builder gets no empty sets.
                        inheritedTableRowIds.computeIfPresent(oid) { _, ids -> ids.remove(rowId); if (ids.isEmpty()) null else ids }
                        addedTableRowIds.computeIfAbsent(oid) { HashSet() }.add(rowId)
                    }
                } else if (previousOidId == oidId && previousRowId == rowId) {
                    // A reset following a value row of the same oid and row: restore the value
                    // that row replaced, or drop the row when nothing was replaced on this domain.
                    val previousValues = previousValue
                    // Copied into locals so the null checks smart-cast them.
                    val previousNodePath = this.previousNodePath
                    // Both are non-null when the cancelled value row had replaced an earlier one:
                    // that earlier value and node are restored, and the row counts as inherited
                    // again.
                    if (previousValues != null && previousNodePath != null) {
                        tableRowValues.computeIfAbsent(oid) { HashMap() }[rowId] = previousValues
                        inheritedTableRowIds.computeIfAbsent(oid) { HashSet() }.add(rowId)
                        overriddenOnNodePath.computeIfAbsent(oid) { HashMap() }[rowId] = previousNodePath
                    } else if (previousDomainId == ascendantDomainId) {
                        removeRowMapping(tableRowValues, oid, rowId)
                        removeRowMapping(overriddenOnNodePath, oid, rowId)
                    }
                }
            }
        }

        val handler = TableRowsRowCallbackHandler(changedOnNodePath, tableRowValues, overriddenOnNodePath, domainId, inheritedTableRowIds, addedOnAscendantsTableRowIds, addedTableRowIds)

        // ascendantIds binds as a collection for the IN list; rows under any user_id other than
        // FSPMS and this user are not read.
        dbOperations.namedParameterJdbcOperations.query(
                "SELECT " + tableName + ".domain_id, oid_id, row_id, user_id, row_values, node_path "
                        + "FROM " + tableName + " "
                        + "JOIN domain_tree ON domain_tree.id = " + tableName + ".domain_id "
                        + "WHERE user_id IN (:fspms, :user) "
                        + "AND domain_tree.id IN (:ascendantIds) "
                        + "ORDER BY oid_id, row_id, node_path, user_id",
                mapOf("fspms" to FSPMS.userId,
                        "user" to userId,
                        "ascendantIds" to ascendantIdSet),
                handler)

        /*
         * Rows added on an ascendant and overridden on this domain are not listed as added on
         * this domain.
         */
        addedOnAscendantsTableRowIds.forEach { (oid, ascIds) -> addedTableRowIds.computeIfPresent(oid) { _, ids -> ids.removeAll(ascIds); if (ids.isEmpty()) null else ids } }

        // The maps are handed over as built, after rows added on ascendants were removed from the
        // added sets.
        builder.tableRows(tableRowValues, inheritedTableRowIds, addedTableRowIds, changedOnNodePath, overriddenOnNodePath)
    }

    /**
     * Removes one row id under an oid and drops the oid key once its map is empty.
     */
    private fun <T> removeRowMapping(oidMappings: MutableMap<String, MutableMap<String, T>>, oid: String, rowId: String) {
        oidMappings.computeIfPresent(oid) { _, values -> values.remove(rowId); if (values.isEmpty()) null else values }
    }

    /**
     * Replaces the integer part of a firewall rule priority with the nesting level computed from
     * the row's own node path.
     */
    private fun adjustFwRuleNestingLevel(rulePriority: String, nodePath: String) = FloatAsString.adjustFwRuleNestingLevel(rulePriority, NodePathUtils.nodeNestingLevel(nodePath))

    /**
     * Resets rows in the user's layer. The user's own rows for these ids are deleted, and then a
     * NULL marker is copied from each active row with the id. An id that exists only in the user's
     * layer is thus simply deleted. An empty call returns before any validation or query.
     */
    fun resetTableRows(domainId: Long, oid: String, vararg rowIds: String) {
        if (rowIds.isEmpty()) return
        rowIds.forEach { PolicyTableRow.requireValidRowId(it) }
        treeRepository.getNodePath(domainId)
        val oidId = oidDictionary.getKey(oid)
        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)

        /* Delete if the row id exists on user policies. */
        dbOperations.batchUpdate("DELETE FROM $tableName"
                + " WHERE domain_id = ? AND oid_id = ?"
                + " AND user_id = ?"
                + " AND row_id = ?",
                rowIds.map { arrayOf(domainId, oidId, userId, it)})

        /* Reset row by inserting NULL values to user policies.*/
        dbOperations.batchUpdate("INSERT INTO $tableName (domain_id, oid_id, user_id, row_id, row_values)"
                + " SELECT domain_id, oid_id, ?, row_id, NULL FROM $tableName"
                + " WHERE domain_id = ? AND oid_id = ?"
                + " AND user_id = ?" // fspms
                + " AND row_id = ?",
                rowIds.map { arrayOf(userId, domainId, oidId, FSPMS.userId, it)})
    }

    /**
     * Drops every pending row and reset marker of this user on all domains and oids.
     */
    fun discard(userId: Long) {
        dbOperations.update("DELETE FROM $tableName WHERE user_id = ?", userId)
    }

    /**
     * Promotes one oid and row id of the authenticated user within the user's domain subtree; the
     * affected-oid map and the returned audit collector are not kept.
     */
    fun distribute(oid: String, rowId: String) {
        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)
        val userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations)
        distributeTableRow(userId, HashMap(), userDomainNodePath, oid, rowId)
    }

    /**
     * Promotes all of a user's pending rows under userDomainNodePath, value rows before reset
     * markers. Each touched domain's oids are added to the caller's map, and the audit entries of
     * both passes are returned.
     */
    fun distributeTableRows(userId: Long, userDomainNodePath: String, domainIdsToAffectedOidsMap: MutableMap<Long, MutableSet<String>>): TableRowAuditCollector {
        val auditCollector = TableRowAuditCollector()
        distributeTableRowsWithValues(auditCollector, userId, domainIdsToAffectedOidsMap, userDomainNodePath, "")
        distributeResettingTableRows(auditCollector, userId, domainIdsToAffectedOidsMap, userDomainNodePath, "")
        return auditCollector
    }

    /**
     * The extra WHERE text and its two arguments narrow both passes to one oid id and row id; the
     * arguments bind after the three fixed ones.
     */
    private fun distributeTableRow(userId: Long, domainIdsToAffectedOidsMap: MutableMap<Long, MutableSet<String>>, userDomainNodePath: String, oid: String, rowId: String): TableRowAuditCollector {
        val oidId = oidDictionary.getKey(oid)
        val auditCollector = TableRowAuditCollector()
        distributeTableRowsWithValues(auditCollector, userId, domainIdsToAffectedOidsMap, userDomainNodePath, " AND user_policy.oid_id = ? AND user_policy.row_id = ?", oidId, rowId)
        distributeResettingTableRows(auditCollector, userId, domainIdsToAffectedOidsMap, userDomainNodePath, " AND user_policy.oid_id = ? AND user_policy.row_id = ?", oidId, rowId)
        return auditCollector
    }

    /**
     * Pairs each pending value row of the user, on a domain whose node_path starts with
     * userDomainNodePath, with the active row of the same ids through the LEFT JOIN. Placeholders
     * bind as the FSPMS user id, the user id, the path prefix, then additionalArgs. Changed rows
     * are promoted by switching their user_id to FSPMS; rows equal to the active value are deleted
     * and get no audit entry.
     */
    private fun distributeTableRowsWithValues(auditCollector: TableRowAuditCollector, userId: Long, domainIdsToAffectedOidsMap: MutableMap<Long, MutableSet<String>>, userDomainNodePath: String, additionalWhereConditions: String, vararg additionalArgs: Any) {
        val updateArgs = ArrayList<Array<Any>>()
        val deleteArgs = ArrayList<Array<Any>>()
        dbOperations.query("SELECT user_policy.domain_id AS domain_id, user_policy.oid_id AS oid_id, user_policy.row_id, user_policy.row_values AS new_row_values, active_policy.row_values AS old_row_values"
                + " FROM $tableName AS user_policy"
                + " LEFT JOIN $tableName AS active_policy ON user_policy.domain_id = active_policy.domain_id AND user_policy.oid_id = active_policy.oid_id AND user_policy.row_id = active_policy.row_id AND active_policy.user_id = ?"
                + " LEFT JOIN domain_tree ON user_policy.domain_id = domain_tree.id"
                + " WHERE user_policy.user_id = ? AND user_policy.row_values IS NOT NULL"
                + " AND node_path LIKE CONCAT(?, '%')" + additionalWhereConditions,
                RowCallbackHandler { rs ->
                    val domainId = rs.getLong("domain_id")
                    val oidId = rs.getInt("oid_id")
                    val newRowValues = rs.getString("new_row_values")
                    val oldRowValues = rs.getString("old_row_values")
                    val rowId = rs.getString("row_id")
                    // Compares the stored JSON text; a missing active row reads as null, and since
                    // the new value is never NULL here, it always counts as a change.
                    if (oldRowValues != newRowValues) {
                        // The old active row is deleted, so the promoted row becomes the only
                        // active row with these ids.
                        if (oldRowValues != null) {
                            deleteArgs.add(arrayOf(domainId, oidId, FSPMS.userId, rowId))
                        }
                        updateArgs.add(arrayOf(FSPMS.userId, domainId, oidId, userId, rowId))
                        val oid = oidDictionary.getValue(oidId)!!
                        auditCollector.addTableRowChange(domainId, oid, oldRowValues, newRowValues, rowId)
                        addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid)
                    } else {
                        // If the row IDs have identical values, rather than updating, delete them.
                        deleteArgs.add(arrayOf(domainId, oidId, userId, rowId))
                    }
                }, FSPMS.userId, userId, userDomainNodePath, *additionalArgs)
        // Deletes run before the update, so the active row is gone when the user's row takes the
        // FSPMS user_id; in the other order, two active rows with the same ids would exist at
        // once.
        if (deleteArgs.isNotEmpty()) {
            dbOperations.batchUpdate(
                    "DELETE FROM $tableName WHERE domain_id = ? AND oid_id = ? AND user_id = ? AND row_id = ?",
                    deleteArgs)
        }
        if (updateArgs.isNotEmpty()) {
            dbOperations.batchUpdate(
                    "UPDATE $tableName SET user_id = ? WHERE domain_id = ? AND oid_id = ? AND user_id = ? AND row_id = ?",
                    updateArgs)
        }
    }

    /**
     * Applies each pending reset marker under the path prefix: both the active row and the marker
     * are deleted, and an audit entry from the old value to null is recorded. Both callers run it
     * after the value pass, with the same argument binding order.
     */
    private fun distributeResettingTableRows(auditCollector: TableRowAuditCollector, userId: Long, domainIdsToAffectedOidsMap: MutableMap<Long, MutableSet<String>>, userDomainNodePath: String, additionalWhereConditions: String, vararg additionalArgs: Any) {
        val deleteArgs = ArrayList<Array<Any>>()
        dbOperations.query("SELECT user_policy.domain_id AS domain_id, user_policy.oid_id AS oid_id, user_policy.row_id, active_policy.row_values AS old_row_values FROM $tableName AS user_policy"
                + " LEFT JOIN $tableName AS active_policy ON user_policy.domain_id = active_policy.domain_id AND user_policy.oid_id = active_policy.oid_id AND user_policy.row_id = active_policy.row_id AND active_policy.user_id = ?"
                + " LEFT JOIN domain_tree ON user_policy.domain_id = domain_tree.id"
                + " WHERE user_policy.user_id = ? AND user_policy.row_values IS NULL"
                + " AND node_path LIKE CONCAT(?, '%')" + additionalWhereConditions,
                RowCallbackHandler { rs ->
                    val domainId = rs.getLong("domain_id")
                    val oidId = rs.getInt("oid_id")
                    val oldValue = rs.getString("old_row_values")
                    val rowId = rs.getString("row_id")

                    /*
                     * Delete both the reset row on the active level and userland level.
                     */
                    deleteArgs.add(arrayOf(domainId, oidId, FSPMS.userId, rowId))
                    deleteArgs.add(arrayOf(domainId, oidId, userId, rowId))

                    val oid = oidDictionary.getValue(oidId)!!
                    // old_row_values is null when no active row matched the marker.
                    auditCollector.addTableRowChange(domainId, oid, oldValue, null, rowId)
                    addAffectedOid(domainIdsToAffectedOidsMap, domainId, oid)
                }, FSPMS.userId, userId, userDomainNodePath, *additionalArgs)
        if (deleteArgs.isNotEmpty()) {
            dbOperations.batchUpdate("DELETE FROM $tableName"
                    + " WHERE domain_id = ? AND oid_id = ? AND user_id = ? AND row_id = ?",
                    deleteArgs)
        }
    }

    /**
     * Creates a domain's oid set on first use, so repeated oids for one domain collapse into one
     * entry.
     */
    private fun addAffectedOid(domainIdsToAffectedOidsMap: MutableMap<Long, MutableSet<String>>, domainId: Long, oid: String) {
        domainIdsToAffectedOidsMap.computeIfAbsent(domainId) { HashSet() }.add(oid)
    }
}
