/*
 * Moves the application hash exclusions of the realtime scanning exclusions table to the realtime
 * scope. run looks up the table's oid id, gathers a map from row id to rewritten row_values JSON,
 * and then writes that map back in one batched update. All rows are read and filtered before any
 * update is issued, so the SELECT and the UPDATEs never interleave.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.batch.JdbcBatchUpdaters
import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.common.json.util.JsonUtils
import java.sql.ResultSet
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

/**
 * Sets the scope to Real Time for all the existing Application Hash exclusions
 * of the realtime scanning exclusions table.
 */
class MigrateApplicationHashExclusionsToRealtimeScope : AbstractJdbcRunnable() {
    override fun run(jdbcOperations: JdbcOperations) {
        val tableOidId = getOrCreateOidId(jdbcOperations, "windows.realtime_scanning.exclusions")
        val updatedRowValues = getUpdatedRowValues(jdbcOperations, tableOidId)
        updateExclusions(jdbcOperations, updatedRowValues)
    }

    private fun getUpdatedRowValues(jdbcOperations: JdbcOperations, tableOidId: Int): Map<Long, String> {
        val updatedRows = mutableMapOf<Long, String>()
        jdbcOperations.query(
                "SELECT id, row_values FROM policy_table_rows WHERE oid_id=?", arrayOf(tableOidId),
                RowCallbackHandler { rs: ResultSet ->
                    val id = rs.getLong("id")
                    // Rows with null row_values are skipped. So are rows whose list is empty or
                    // whose first value is blank.
                    val rowValuesJsonString = rs.getString("row_values") ?: return@RowCallbackHandler
                    val rowValues = JsonUtils.fromJsonToListOfStrings(rowValuesJsonString)
                    if (rowValues.size <= 0) {
                        return@RowCallbackHandler
                    }
                    // Only the first element of the row's list is examined. The rewritten
                    // row_values is a one-element list holding just that exclusion.
                    val valueJsonString = rowValues[0]
                    if (valueJsonString.isBlank()) {
                        return@RowCallbackHandler
                    }
                    // A value that does not yield a ScanningExclusion leaves its row untouched.
                    val exclusion = JsonUtils.fromJsonQuietly(valueJsonString, ScanningExclusion::class.java)
                    if (exclusion == null) {
                        return@RowCallbackHandler
                    }
                    if (exclusion.type != ExclusionType.APPLICATION_HASH) {
                        return@RowCallbackHandler
                    }
                    // Rows that already have the realtime scope are left out of the map, so they
                    // are never rewritten.
                    if (exclusion.scope == ExclusionScope.REALTIME) {
                        return@RowCallbackHandler
                    }
                    val modifiedExclusion = exclusion.withScope(ExclusionScope.REALTIME)
                    val modifiedExclusionJson = JsonUtils.toJson(modifiedExclusion)
                    // The exclusion JSON becomes a string element inside a JSON list. For example,
                    // the stored value looks like a list whose single element is the escaped
                    // exclusion JSON.
                    val updatedRowValuesJson = JsonUtils.toJson(listOf(modifiedExclusionJson))
                    updatedRows[id] = updatedRowValuesJson
                }
        )
        return updatedRows
    }

    private fun updateExclusions(jdbcOperations: JdbcOperations, exclusionsToMigrate: Map<Long, String>) {
        val updater = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations, "UPDATE policy_table_rows SET row_values = ? WHERE id = ?", 10000)
        // Arguments follow the placeholder order: row_values first, then id.
        exclusionsToMigrate.forEach { id, rowValues ->
            updater.addArgs(rowValues, id)
        }
        updater.batchUpdate()
    }
}
