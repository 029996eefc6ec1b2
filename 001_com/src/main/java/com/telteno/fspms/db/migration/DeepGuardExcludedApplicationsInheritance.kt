/*
 * Reads the multi-line exclusion settings stored for one oid and turns them into table rows that
 * record, per domain and user, which exclusions a row adds to or drops from the deepest
 * distributed row above it. getExclusionRows queries every settings row, splits each value into
 * lines, then resolves each row against its master row from the same result list. Rows from
 * non-cleared settings come first, followed by rows for cleared settings, which blank out every
 * line of their master. The extractExclusion callback turns each line into an exclusion, with true
 * for added or cleared lines and false for removed ones.
 */
package com.telteno.fspms.db.migration

import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.users.BuiltinUser
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

class DeepGuardExcludedApplicationsInheritance {

    /**
     * The full list must be loaded before extraction, because finding a master row searches all
     * rows of the oid.
     */
    internal fun getExclusionRows(
        jdbcOperations: JdbcOperations,
        oidId: Long,
        extractExclusion: (String, Boolean) -> ScanningExclusion
    ): List<CosmosTableRow<ScanningExclusion>> {
        val multiLineRows = getMultiLineRows(jdbcOperations, oidId)
        return extractExclusionRows(multiLineRows, extractExclusion)
    }

    private fun getMultiLineRows(jdbcOperations: JdbcOperations, oidId: Long): List<MultiLineRow> {
        val multiLineRows = mutableListOf<MultiLineRow>()
        // The left join keeps settings rows whose domain has no tree entry.
        jdbcOperations.query(
            "SELECT p.domain_id, p.user_id, p.value, d.node_path " +
                "FROM policy_settings AS p " +
                "LEFT JOIN domain_tree AS d " +
                "ON d.id = p.domain_id " +
                "WHERE p.oid_id=?",
            arrayOf(oidId),
            RowCallbackHandler { rs ->
                val domainId = rs.getLong("domain_id")
                val userId = rs.getLong("user_id")
                val nodePath = rs.getString("node_path")
                val value = rs.getString("value")
                // A NULL value marks a cleared setting; it is still kept, with no lines, so that
                // it can be matched to its master later.
                if (value != null) {
                    // Blank lines are dropped, so "x\n\ny\n" yields [x, y].
                    val values = value.split("\n").filterNot { it.isBlank() }
                    multiLineRows.add(MultiLineRow(domainId, userId, nodePath, values, false))
                } else {
                    multiLineRows.add(MultiLineRow(domainId, userId, nodePath, emptyList(), true))
                }
            }
        )
        return multiLineRows
    }

    private fun extractExclusionRows(
        multiLineRows: List<MultiLineRow>,
        extractExclusion: (String, Boolean) -> ScanningExclusion
    ): List<CosmosTableRow<ScanningExclusion>> {
        val notClearedMultiLineRows = multiLineRows.filterNot { it.clearedRow }
        val clearedMultiLineRows = multiLineRows.filter { it.clearedRow }

        // The whole list is passed as candidates, including cleared rows; findMasterRow skips
        // those itself.
        val exclusionRows = notClearedMultiLineRows.flatMap { getExclusionRows(it, multiLineRows, extractExclusion) }
        val clearedExclusionRows = clearedMultiLineRows.flatMap { getClearedExclusionRows(it, multiLineRows, extractExclusion) }

        return exclusionRows + clearedExclusionRows
    }

    private fun getExclusionRows(
        multiLineRow: MultiLineRow,
        multiLineRows: List<MultiLineRow>,
        extractExclusion: (String, Boolean) -> ScanningExclusion
    ): Collection<CosmosTableRow<ScanningExclusion>> {
        val parentRow = multiLineRow.findMasterRow(multiLineRows)
        return if (parentRow != null) {
            // With lines [A, B] and master lines [B, C], A counts as added and C as removed, while
            // B is shared and yields no row.
            val addedExclusions = multiLineRow.values.filterNot { it in parentRow.values }
            val removedExclusions = parentRow.values.filterNot { it in multiLineRow.values }

            // A user row on the same domain as its distributed master is not treated as inherited.
            val isInheritedRow = parentRow.domainId != multiLineRow.domainId

            val addedRows = addedExclusions.map { path ->
                val exclusion = extractExclusion(path, true)
                CosmosTableRow<ScanningExclusion>(
                    multiLineRow.domainId,
                    multiLineRow.userId,
                    PolicyTableRow.getPolicyRowId(exclusion.id),
                    exclusion
                )
            }
            val removedRows = removedExclusions.map { path ->
                val exclusion = extractExclusion(path, false)
                // A removed line carries its exclusion only when the master is on another domain;
                // otherwise the row has a null payload.
                val inherited = if (isInheritedRow) exclusion else null
                CosmosTableRow<ScanningExclusion>(
                    multiLineRow.domainId,
                    multiLineRow.userId,
                    PolicyTableRow.getPolicyRowId(exclusion.id),
                    inherited
                )
            }
            // union builds a set, so equal rows appear once, with added rows before removed ones.
            addedRows union removedRows
        } else {
            // Without a master, every line of the row counts as added.
            multiLineRow.values.map { path ->
                val exclusion = extractExclusion(path, true)
                CosmosTableRow<ScanningExclusion>(
                    multiLineRow.domainId,
                    multiLineRow.userId,
                    PolicyTableRow.getPolicyRowId(exclusion.id),
                    exclusion
                )
            }
        }
    }

    private fun getClearedExclusionRows(
        multiLineRow: MultiLineRow,
        multiLineRows: List<MultiLineRow>,
        extractExclusion: (String, Boolean) -> ScanningExclusion
    ): Collection<CosmosTableRow<ScanningExclusion>> {
        // A cleared row with no master makes requireNotNull throw IllegalArgumentException.
        val parentRow = requireNotNull(multiLineRow.findMasterRow(multiLineRows)) { "Overriden value must have parent" }
        // Each master line yields a row with a null payload under that line's row id, blanking it
        // for this domain and user.
        return parentRow.values.map { path ->
            val exclusionId = extractExclusion(path, true).id
            CosmosTableRow<ScanningExclusion>(
                multiLineRow.domainId,
                multiLineRow.userId,
                PolicyTableRow.getPolicyRowId(exclusionId),
                null
            )
        }
    }

    /**
     * domainPath holds node_path; clearedRow is true only when the stored value was NULL.
     */
    private data class MultiLineRow(val domainId: Long,
                                    val userId: Long,
                                    val domainPath: String,
                                    val values: List<String>,
                                    val clearedRow: Boolean) {
        fun isDistributed() =
            userId == BuiltinUser.FSPMS.getUserId()

        // Deepest non-cleared distributed row on this row's domain path; a distributed row skips its own domain
        fun findMasterRow(allRows: List<MultiLineRow>): MultiLineRow? =
            allRows.asSequence()
                .filterNot { it.clearedRow }
                .filter {
                    // This is a plain prefix test, so a row's own domain also matches: path
                    // "/1/2/" accepts candidates at "/1/" and "/1/2/", and the longer path wins.
                    domainPath.startsWith(it.domainPath)
                }
                .filter { it.isDistributed() }
                .filterNot { isDistributed() && domainId == it.domainId }
                .maxByOrNull { it.domainPath.length }
    }
}
