/*
 * Runs a table-row query and builds a map from OID to domain id to row id to row values. A row
 * with null row_values counts as a deletion, and rows are applied in the order the query returns
 * them.
 */
package com.telteno.fspms.service.policy.changes

import com.telteno.common.account.NodePathUtils
import com.telteno.fspms.api.policy.FloatAsString
import com.telteno.fspms.api.policy.PolicyUtils
import com.telteno.fspms.service.policy.DbPolicyUtils
import org.apache.commons.collections4.BidiMap
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations

@JvmOverloads
fun queryTableRowChanges(query: String, args: Map<String, Any>,
                         jdbcTemplate: NamedParameterJdbcOperations,
                         oidDictionary: BidiMap<Int, String>,
                         includeDeletedValues: Boolean = false):
        Map<String, Map<Long, Map<String, List<String>?>>> {

    val result = mutableMapOf<String, MutableMap<Long, MutableMap<String, List<String>?>>>()

    jdbcTemplate.query(query, args, RowCallbackHandler { rs ->
        @Suppress("MoveVariableDeclarationIntoWhen")
        val oidId = rs.getInt("oid_id")
        // requireNotNull throws IllegalArgumentException for an oid_id that is not in the
        // dictionary.
        val oid = requireNotNull(oidDictionary[oidId])
        val domainId = rs.getLong("domain_id")
        val rowValuesJson = rs.getString("row_values")
        val nodePath = rs.getString("node_path")
        val rowId = rs.getString("row_id")

        // Rows without values are deleted rows
        when {
            rowValuesJson != null -> {
                val rowValues = extractRowValues(rowValuesJson, oid, nodePath)
                putRow(result, oid, domainId, rowId, rowValues)
            }
            // For example, a null-valued row for row r1 in domain 5 stores r1 → null here; without
            // the flag it removes any r1 stored earlier.
            includeDeletedValues -> {
                putRow(result, oid, domainId, rowId, null)
            }
            else -> removeRow(result, oid, domainId, rowId)
        }
    })
    return result
}

private fun extractRowValues(rowValuesJson: String?, oid: String, nodePath: String):
        MutableList<String> {
    val rowValues = DbPolicyUtils.deserializeStrings(rowValuesJson)

    // Firewall rule priority is adjusted to the nesting level of the domain node
    if (PolicyUtils.isFwRulesTable(oid)) {
        // In firewall rule tables, index 1 holds the priority, which is replaced in place.
        val rulePriority = rowValues[1]
        rowValues[1] =
            FloatAsString.adjustFwRuleNestingLevel(rulePriority,
                NodePathUtils.nodeNestingLevel(nodePath))
    }
    return rowValues
}

private fun putRow(result: MutableMap<String, MutableMap<Long, MutableMap<String, List<String>?>>>,
                   oid: String, domainId: Long, rowId: String, rowValues: List<String>?) {
    val oidTable = result.computeIfAbsent(oid) { mutableMapOf() }
    val tableRows = oidTable.computeIfAbsent(domainId) { mutableMapOf() }
    tableRows[rowId] = rowValues
}

/**
 * Removes the row, then drops an emptied domain map and an emptied OID map, so the result never
 * keeps empty inner maps; a deletion with nothing stored before it changes nothing.
 */
private fun removeRow(result: MutableMap<String, MutableMap<Long, MutableMap<String, List<String>?>>>,
                      oid: String, domainId: Long, rowId: String) {
    val oidTable = result[oid]
    if (oidTable != null) {
        val tableRows = oidTable[domainId]
        if (tableRows != null) {
            tableRows.remove(rowId)
            if (tableRows.isEmpty()) {
                oidTable.remove(domainId)
            }
        }
        if (oidTable.isEmpty()) {
            result.remove(oid)
        }
    }
}
