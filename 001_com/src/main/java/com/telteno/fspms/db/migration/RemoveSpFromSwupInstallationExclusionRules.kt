/*
 * Rewrites the exclusion rule rows in policy_table_rows for one OID entry so that each rule keeps
 * only its PRODUCT, BULLETIN and VENDOR_ID parts. run looks up the OID's dictionary id and maps
 * each row to an ExclusionRule through parseRowValues and ruleAsMap. It then keys the rules by
 * domain, user and the row id recomputed from serializeRule. Rows that collide on that key are
 * deleted, and every surviving row is rewritten with its new row id and row values.
 */
package com.telteno.fspms.db.migration

import com.fasterxml.jackson.core.JsonProcessingException
import com.telteno.common.db.init.JdbcRunnable
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.policy.PolicyTableRow
import org.apache.commons.lang3.StringUtils
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.query

private const val PRODUCT_KEY = "PRODUCT"
private const val BULLETIN_KEY = "BULLETIN"
private const val VENDOR_KEY = "VENDOR_ID"

private const val MIB_ACTIVE_COLUMN_INDEX = 0
private const val MIB_RULE_COLUMN_INDEX = 1
private const val MIB_COMMENT_COLUMN_INDEX = 2

class RemoveSpFromSwupInstallationExclusionRules : JdbcRunnable {

    override fun run(jdbcOperations: JdbcOperations) {
        // A missing dictionary entry gives null instead of an exception, and the whole migration
        // then does nothing.
        val oidTableRecordId = try {
            jdbcOperations.queryForObject(
                "SELECT id FROM oid_dictionary WHERE oid = ?",
                arrayOf<Any>("1.3.6.1.4.1.2213.59.1.20.20"),
                Int::class.javaObjectType
            )
        } catch (e: EmptyResultDataAccessException) {
            null
        }

        if (oidTableRecordId != null) {
            val exclusionRules = jdbcOperations.query(
                "SELECT id, domain_id, user_id, row_values FROM policy_table_rows WHERE oid_id = ?",
                oidTableRecordId
            )
            { rs, _ ->
                val id = rs.getLong(1)
                val domainId = rs.getLong(2)
                val userId = rs.getLong(3)

                val rowValueJson = rs.getString(4)
                // A row whose JSON is null, unparsable or shorter than two values maps to null
                // here, as does one whose rule column is null; filterNotNull drops these, so they
                // stay untouched in the table.
                val rowValues = rowValueJson.parseRowValues() ?: return@query null
                val rule = rowValues[MIB_RULE_COLUMN_INDEX]?.let { ruleAsMap(it) } ?: return@query null

                // Only the three known keys are copied out of the rule map, so any other key, such
                // as OTHER in "PRODUCT=x;OTHER=y", is lost when the rule is serialized again.
                ExclusionRule(
                    rowId = id,
                    domainId = domainId,
                    userId = userId,
                    active = rowValues[MIB_ACTIVE_COLUMN_INDEX],
                    comment = if (rowValues.size > 2) rowValues[MIB_COMMENT_COLUMN_INDEX] else null,
                    productName = rule[PRODUCT_KEY],
                    bulletinId = rule[BULLETIN_KEY],
                    vendor = rule[VENDOR_KEY]
                )
            }.filterNotNull()

            if (exclusionRules.isNotEmpty()) {
                var deduplicatedRules = mutableMapOf<RowKey, ExclusionRule>()
                var obsoleteRules = mutableListOf<Array<Any>>()

                for (rule in exclusionRules) {
                    // Two rows that differed only in dropped keys now get the same row id, so this
                    // key finds the duplicates that the rewrite would otherwise create.
                    val rowKey = RowKey(rule.domainId, rule.userId, PolicyTableRow.getPolicyRowId(rule.serializeRule()))
                    // On a collision an inactive stored rule is replaced by the new one; otherwise
                    // the new one is dropped. So if both are inactive the later row wins, and if
                    // the stored one is active it wins. The losing row's id goes to obsoleteRules.
                    deduplicatedRules.compute(rowKey) { _, existingRule ->
                        when {
                            existingRule == null -> rule
                            existingRule.active != "1" -> {
                                obsoleteRules.add(arrayOf(existingRule.rowId))
                                rule
                            }
                            else -> {
                                obsoleteRules.add(arrayOf(rule.rowId))
                                existingRule
                            }
                        }
                    }
                }

                if (obsoleteRules.isNotEmpty()) {
                    // Losing rows are deleted before the survivors get their new row ids, so the
                    // rewritten rows are never stored beside the duplicates they replace.
                    jdbcOperations.batchUpdate("DELETE FROM policy_table_rows WHERE id = ?", obsoleteRules)
                }
                var updatedRules = mutableListOf<Array<Any>>()
                // Every kept rule is rewritten, even one whose stored values already match,
                // because the row id and JSON are recomputed from the parsed fields.
                for (rule in deduplicatedRules.values) {
                    updatedRules.add(
                        arrayOf(
                            PolicyTableRow.getPolicyRowId(rule.serializeRule()),
                            JsonUtils.toJson(rule.toRowValues()),
                            rule.rowId
                        )
                    )
                }
                jdbcOperations.batchUpdate(
                    "UPDATE policy_table_rows SET row_id = ?, row_values = ? WHERE id = ?",
                    updatedRules
                )
            }
        }


    }

    // Splits "KEY=value;KEY=value" into a map, skipping malformed pairs
    private fun ruleAsMap(rule: String): Map<String, String> {
        val pairs = rule.split(";".toRegex())
        val map = HashMap<String, String>()
        for (pair in pairs) {
            val keyValue = pair.split("=".toRegex())
            // A pair with no '=' or with more than one, such as "A=b=c", is skipped, while "
            // PRODUCT = x " is stored as PRODUCT mapped to x.
            if (keyValue.size == 2) {
                map[keyValue[0].trim()] = keyValue[1].trim()
            }
        }
        return map
    }

    private fun String?.parseRowValues(): List<String>? {
        val json = this ?: return null
        @Suppress("TooGenericExceptionCaught")
        return try {
            // Requiring at least two values ensures that the active and rule columns read in run
            // exist. A parse failure returns null instead of failing the migration.
            JsonUtils.fromJsonToListOfStrings(json).takeIf { it.size > 1 }
        } catch (e: JsonProcessingException) {
            null
        }
    }

    private data class ExclusionRule(
        val rowId: Long,
        val domainId: Long,
        val userId: Long,
        val active: String?,
        val comment: String?,
        val productName: String?,
        val bulletinId: String?,
        val vendor: String?,
    ) {

        /**
         * Keys are added in the fixed order PRODUCT, BULLETIN, VENDOR_ID and blank values are left
         * out. When all three are blank it returns null.
         */
        fun serializeRule(): String? {
            val ruleParts = mutableListOf<String>()
            if (!StringUtils.isBlank(productName)) {
                ruleParts.add("$PRODUCT_KEY=$productName")
            }
            if (!StringUtils.isBlank(bulletinId)) {
                ruleParts.add("$BULLETIN_KEY=$bulletinId")
            }
            if (!StringUtils.isBlank(vendor)) {
                ruleParts.add("$VENDOR_KEY=$vendor")
            }
            if (ruleParts.isEmpty()) {
                return null
            }
            return com.telteno.common.lang.StringUtils.composeSeparatedString(ruleParts, ";")
        }

        /**
         * The comment is written back as a third value only when the source row had one, so
         * two-value rows stay two values long.
         */
        fun toRowValues(): List<String?> {
            return comment?.let {
                listOf(active, serializeRule(), comment)
            } ?: listOf(active, serializeRule())
        }
    }

    /**
     * Map key for the deduplication in run; as a data class, its equals and hashCode cover all
     * three fields.
     */
    private data class RowKey(
        val domainId: Long,
        val userId: Long,
        val rowId: String
    )

}
