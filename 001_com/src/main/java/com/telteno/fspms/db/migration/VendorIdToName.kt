/*
 * Rewrites the policy table rows stored under one fixed OID, replacing the VENDOR_ID entry in each
 * row's rule with a VENDOR entry that holds the vendor's name. Vendor names are loaded first, then
 * each row's JSON value list is parsed and any row whose vendor cannot be resolved is dropped and
 * left unchanged. The remaining rows are deduplicated by domain, user and the row id derived from
 * the rewritten rule. Kept rows are updated in one batch, and the displaced duplicates are deleted
 * in a second batch.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.core.JsonProcessingException
import com.telteno.common.db.init.JdbcRunnable
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.lang.StringUtils
import com.telteno.fspms.api.policy.PolicyTableRow
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.query

class VendorIdToName : JdbcRunnable {

  override fun run(jdbcOperations: JdbcOperations) {
    val vendorIdToName = LinkedHashMap<Int, String>()
    jdbcOperations.query("SELECT id, name FROM swup_software_vendors", RowCallbackHandler { rs ->
      val id = rs.getInt(1)
      val name = rs.getString(2)
      vendorIdToName[id] = name
    })

    // queryForObject throws EmptyResultDataAccessException when no row matches; the resulting null
    // skips the whole rewrite.
    val vendorOidId = try {
      jdbcOperations.queryForObject("SELECT id FROM oid_dictionary WHERE oid = ?", Int::class.javaObjectType, "1.3.6.1.4.1.2213.59.1.20.20")
    } catch (e: EmptyResultDataAccessException) {
      null
    }

    vendorOidId?.let { oidId ->
      val exclusions = jdbcOperations.query("SELECT id, domain_id, user_id, row_values FROM policy_table_rows WHERE oid_id = ?", oidId) { rs, _ ->
        val rowId = rs.getLong(1)
        val domainId = rs.getLong(2)
        val userId = rs.getLong(3)
        val rowValues = parseRowValues(rs.getString(4))
        val rule = rowValues?.get(RULE_COLUMN_INDEX)
        val ruleAsMap = rule?.ruleAsMap()
        val vendorId = ruleAsMap?.get("VENDOR_ID")?.toIntOrNull()
        val vendorName = vendorId?.let { vendorIdToName[vendorId] }
        // A null from the mapper is removed by filterNotNull, so such rows are neither updated nor
        // deleted.
        if (rowValues == null || ruleAsMap == null || vendorId == null || vendorName == null) {
          null
        } else {
          // Adding VENDOR appends it after the existing entries, so the rule "VENDOR_ID=7;OS=x",
          // with vendor 7 named A, serializes as "OS=x;VENDOR=A".
          val modifiedRuleMap = (ruleAsMap + ("VENDOR" to vendorName)) - "VENDOR_ID"
          // Indexing the active column is in range because parseRowValues returns only lists with
          // at least two values.
          ExclusionRow(rowId, domainId, userId, rowValues[ACTIVE_COLUMN_INDEX], modifiedRuleMap, rowValues.getOrNull(COMMENT_COLUMN_INDEX))
        }
      }.filterNotNull()

      if (exclusions.isNotEmpty()) {
        // Each delete argument is a one-element array, because batchUpdate takes one Object[] per
        // statement.
        val exclusionsToDelete: MutableList<Array<Any>> = ArrayList()
        val uniqueExclusions = LinkedHashMap<RowKey, ExclusionRow>()
        for (exclusion in exclusions) {
          // Of two rows with the same key, an active existing row is kept; otherwise the newer row replaces it
          uniqueExclusions.compute(RowKey(exclusion.domainId, exclusion.userId, PolicyTableRow.getPolicyRowId(exclusion.serializeRule()))) { _, old ->
            when {
              old == null -> exclusion
              old.active != "1" -> {
                exclusionsToDelete += arrayOf(old.rowId)
                exclusion
              }
              else -> {
                exclusionsToDelete += arrayOf(exclusion.rowId)
                old
              }
            }
          }
        }

        // row_id is recomputed from the rewritten rule because the vendor rewrite changes the rule
        // text it is derived from.
        val updateArgs = uniqueExclusions.values.map {
          arrayOf(PolicyTableRow.getPolicyRowId(it.serializeRule()), JsonUtils.toJson(it.toRowValues()), it.rowId)
        }

        jdbcOperations.batchUpdate("UPDATE policy_table_rows SET row_id = ?, row_values = ? WHERE id = ?", updateArgs)
        if (exclusionsToDelete.isNotEmpty()) {
          jdbcOperations.batchUpdate("DELETE FROM policy_table_rows WHERE id = ?", exclusionsToDelete)
        }
      }
    }
  }

  private data class ExclusionRow(val rowId: Long, val domainId: Long, val userId: Long, val active: String?, val rule: Map<String, String>, val comment: String?) {

    /**
     * The entries are joined in map insertion order, so the same pairs in a different order give a
     * different derived row id.
     */
    fun serializeRule(): String = StringUtils.composeSeparatedString(rule.entries.map { "${it.key}=${it.value}"}, ";")
    /**
     * A null comment is left out, which gives a two-element list instead of three.
     */
    fun toRowValues(): List<String?> = comment?.let { listOf(active, serializeRule(), comment) } ?: listOf(active, serializeRule())
  }

  private data class RowKey(val domainId: Long, val userId: Long, val rowId: String)

  private fun parseRowValues(rowValuesStr: String?): List<String>? {
    if (rowValuesStr == null) {
      return null
    }
    val rowValues: List<String>
    try {
      rowValues = JsonUtils.fromJsonToListOfStrings(rowValuesStr)
    } catch (e: JsonProcessingException) {
      return null
    }

    /**
     * A list with fewer than two values lacks the rule column, so it is treated as unparseable.
     */
    if (rowValues.size <= 1) {
      return null
    }

    return rowValues
  }

  private fun String.ruleAsMap(): Map<String, String> {
    val ruleMap = LinkedHashMap<String, String>()
    // A conjunct without exactly one '=' is dropped, and a repeated key keeps its last value, so
    // "A=1;B;C=x=y" becomes {A=1}.
    for (workstationNameIncludeConjunct in this.split(";".toRegex())) {
      val argumentWithValueArray = workstationNameIncludeConjunct.split("=".toRegex())
      if (argumentWithValueArray.size == 2) {
        val argument = argumentWithValueArray[0].trim()
        val value = argumentWithValueArray[1].trim()
        ruleMap[argument] = value
      }
    }
    return ruleMap
  }

}

/**
 * These are positions within the row_values JSON list.
 */
private const val ACTIVE_COLUMN_INDEX = 0
private const val RULE_COLUMN_INDEX = 1
private const val COMMENT_COLUMN_INDEX = 2
