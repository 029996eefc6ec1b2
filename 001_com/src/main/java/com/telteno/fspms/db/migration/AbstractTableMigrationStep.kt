/*
 * Copies policy table rows from one or more source oids into a target oid, turning each row's JSON
 * values into a typed item that a subclass builds in extractItem. run reads every source row,
 * writes them under the target oid id if any were found, then optionally deletes the source rows
 * and copies restrictions. While saving, rows that share a source row id are regrouped under one
 * new row id, computed from the first item's id, so the copies of one row for different domains
 * and users stay together.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.batch.JdbcBatchUpdaters
import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.policy.PolicyTableRow
import java.util.UUID
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

abstract class AbstractTableMigrationStep<T : CosmosTableItem>(val targetTableOid: String, val sourceTableOids: Array<out String> = emptyArray()) : AbstractJdbcRunnable() {

    open val cleanUpNeeded: Boolean
        get() = false

    open val copyRestrictions: Boolean
        get() = false

    override fun run(jdbcOperations: JdbcOperations) {
        val tableRows = getCosmosTableRows(jdbcOperations)
        if (tableRows.isNotEmpty()) {
            // The target oid id is resolved only when there is something to write.
            val tableOidId = getOrCreateOidId(jdbcOperations, targetTableOid)
            save(jdbcOperations, tableOidId, tableRows)
        }
        if (cleanUpNeeded) {
            // Cleanup runs even when no rows were copied.
            cleanUp(jdbcOperations, *sourceTableOids)
        }
        if (copyRestrictions) {
            copyRestriction(jdbcOperations)
        }
    }

    protected open fun copyRestriction(jdbcOperations: JdbcOperations) {
        // Restrictions are copied only with exactly one source oid, and only if that oid already
        // has an id.
        if (sourceTableOids.size == 1) {
            getOidId(jdbcOperations, sourceTableOids[0])
                    ?.also { copyRestriction(jdbcOperations, it, getOrCreateOidId(jdbcOperations, targetTableOid)) }
        }
    }

    /**
     * Rows are concatenated in the order of sourceTableOids.
     */
    protected open fun getCosmosTableRows(jdbcOperations: JdbcOperations): List<CosmosTableRow<T>> {
        var list: MutableList<CosmosTableRow<T>> = mutableListOf()
        sourceTableOids.forEach {
            list.addAll(getOldItemsFromTable(jdbcOperations, it))
        }
        return list
    }

    internal open fun getOldItemsFromTable(jdbcOperations: JdbcOperations, tableOid: String): List<CosmosTableRow<T>> {
        // A source oid with no id contributes no rows.
        val oidId = getOidId(jdbcOperations, tableOid) ?: return emptyList()

        val ret = mutableListOf<CosmosTableRow<T>>()
        jdbcOperations.query("SELECT domain_id, user_id, row_id, row_values FROM policy_table_rows WHERE oid_id=?", arrayOf(oidId), RowCallbackHandler { rs ->
            val domainId = rs.getLong("domain_id")
            val userId = rs.getLong("user_id")
            // The source oid id is appended so that equal row ids from different source tables
            // fall into separate groups in save. For example, row "3" of oid id 12 becomes "3:12".
            val policyRowId = rs.getString("row_id") + ":" + oidId
            val rowValues = rs.getString("row_values")

            if (rowValues != null) {
                val rowValuesList = JsonUtils.fromJsonToListOfStrings(rowValues).filterNotNull()
                // Null entries are dropped first, then a row whose list is empty or whose first
                // value is blank is skipped, so ["", "x"] is not migrated.
                if (rowValuesList.isEmpty() || rowValuesList[0].isBlank()) {
                    return@RowCallbackHandler
                }
                // A null result from extractItem also drops the row.
                val item = extractItem(tableOid, rowValuesList)
                if (item != null) {
                    ret.add(CosmosTableRow(domainId, userId, policyRowId, item))
                }
            } else {
                // Rows with null row_values are kept without an item, so they are still inserted.
                ret.add(CosmosTableRow(domainId, userId, policyRowId, null))
            }
        })
        return ret
    }

    abstract fun extractItem(oid: String, rowValues: List<String>): T?

    internal fun save(jdbcOperations: JdbcOperations, tableOidId: Int, tableRows: List<CosmosTableRow<T>>) {
        // Inserts are collected rather than executed one by one, with 10000 passed as the split
        // size.
        val bindJdbcUpdate = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations,
                "INSERT INTO policy_table_rows (domain_id, oid_id, user_id, row_id, row_values) VALUES (?, ?, ?, ?, ?)", 10000)

        tableRows.groupBy({ it.policyRowId }, { it }).values.forEach { v ->
            val id = v.mapNotNull { it.item }.firstOrNull()?.id ?: UUID.randomUUID().toString()
            val policyRowId = PolicyTableRow.getPolicyRowId(id)
            v.forEach {
                bindJdbcUpdate.addArgs(it.domainId, tableOidId, it.userId, policyRowId, it.rowValues)
            }
        }
        // Sends the remaining collected inserts; without it nothing queued is written.
        bindJdbcUpdate.batchUpdate()
    }

    private fun cleanUp(jdbcOperations: JdbcOperations, vararg oids: String) {
        oids.forEach {
            getOidId(jdbcOperations, it)?.run {
                // Removes every row of each source oid that has an id.
                jdbcOperations.update("DELETE FROM policy_table_rows WHERE oid_id = ?", this)
            }
        }
    }
}
