package com.telteno.fspms.db.migration

import com.telteno.common.db.batch.JdbcBatchUpdaters
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

/**
 * Copies setting values from source to target oid, keeping the values unchanged.
 */
fun copySetting(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String, copyRestriction: Boolean = false, expectMissing: Boolean = true) {
    copySetting(jdbcOperations, sourceOid, targetOid, { it }, copyRestriction, expectMissing)
}

/**
 * Copies setting values from source to target Cosmos product. If the mapping of the setting values is not 1 to 1
 * a valueMapper lambda needs to provided for setting value translation. A valueMapper lambda might be specified
 * only in case when the source value is present in the DB. An unknown source oid is an error unless expectMissing.
 */
fun copySetting(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String, valueMapper: (String) -> Any?, copyRestriction: Boolean = false, expectMissing: Boolean = true) {
    // Nothing is copied, and no target oid is created, when the source oid is unknown.
    val sourceOidId = getOidId(jdbcOperations, sourceOid)
    check(sourceOidId != null || expectMissing) { "Source oid $sourceOid is missing, target oid: $targetOid" }
    if (sourceOidId != null) {
        val targetOidId = getOrCreateOidId(jdbcOperations, targetOid)
        val settingUpdater = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations, "INSERT INTO policy_settings VALUES (?, ?, ?, ?)")
        // Rows are read and inserted in the same pass, so every source row yields one target row
        // with the same domain and user; a NULL value stays NULL and never reaches valueMapper.
        jdbcOperations.query("SELECT * FROM policy_settings WHERE oid_id=?", arrayOf(sourceOidId), RowCallbackHandler { rs ->
            settingUpdater.addArgs(
                    rs.getLong("domain_id"),
                    targetOidId,
                    rs.getLong("user_id"),
                    rs.getString("value")?.let { valueMapper(it) }
            )
        })
        // Inserts are only flushed here; if the mapper throws midway, no batch is sent from this
        // call.
        settingUpdater.batchUpdate()
        // Restrictions use the already resolved ids, so they are copied only when the source oid
        // exists.
        if (copyRestriction) {
            copyRestriction(jdbcOperations, sourceOidId, targetOidId)
        }
    }
}

/**
 * Copies the policy restrictions of the source oid to the target oid.
 */
fun copyRestriction(jdbcOperations: JdbcOperations, sourceOidId: Int, targetOidId: Int) {
    val restrictionUpdater = JdbcBatchUpdaters.createSplittingUpdater(jdbcOperations, "INSERT INTO policy_restrictions VALUES (?, ?, ?, ?)")
    jdbcOperations.query("SELECT * FROM policy_restrictions WHERE oid_id=?", arrayOf(sourceOidId), RowCallbackHandler { rs ->
        restrictionUpdater.addArgs(
                rs.getLong("domain_id"),
                targetOidId,
                rs.getLong("user_id"),
                rs.getObject("final")
        )
    })
    restrictionUpdater.batchUpdate()
}

/**
 * Each entry is copied independently with values unchanged; mapping order follows the map's
 * iteration order.
 */
fun copySettings(jdbcOperations: JdbcOperations, oidsMapping: Map<String, String>, copyRestriction: Boolean) {
    oidsMapping.forEach { (mibOid, cosmosOid) ->
        copySetting(jdbcOperations, mibOid, cosmosOid, copyRestriction)
    }
}

/**
 * Some settings have boolean values represented by integers (0 - false, 1 - true).
 * When migrating values from Mib to Cosmos, those values need to be mapped to boolean values.
 */
fun copyBooleans(jdbcOperations: JdbcOperations, oidsMapping: Map<String, String>, copyRestriction: Boolean = false, expectMissing: Boolean = true) {
    // Any value other than "0" or "1" aborts the whole migration through error().
    oidsMapping.forEach { (sourceOid, targetOid) ->
        copySetting(jdbcOperations, sourceOid, targetOid, valueMapper = {
            when (it) {
                "1" -> "true"
                "0" -> "false"
                else -> error("Values 0 or 1 are expected, source oid: $sourceOid, target oid: $targetOid")
            }
        }, copyRestriction = copyRestriction, expectMissing = expectMissing)
    }
}

fun copyBoolean(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String, copyRestriction: Boolean = false) {
    copyBooleans(jdbcOperations, mapOf(sourceOid to targetOid), copyRestriction)
}

/**
 * Copies a setting with integer boolean values (0/1), negating the value for the target.
 */
fun copyInvertedBoolean(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String, copyRestriction: Boolean = false) {
    copySetting(jdbcOperations, sourceOid, targetOid, valueMapper = {
        when (it) {
            "1" -> "false"
            "0" -> "true"
            else -> error("Values 0 or 1 are expected, source oid: $sourceOid, target oid: $targetOid")
        }
    }, copyRestriction = copyRestriction)
}

/**
 * Copies an integer setting, scaling the value by [multiplier] / [grain].
 */
@Suppress("SameParameterValue")
fun copyInteger(jdbcOperations: JdbcOperations, sourceOid: String, targetOid: String, copyRestriction: Boolean = false, expectMissing: Boolean = true, grain: Int = 1, multiplier: Int = 1) {
    // Multiplication happens before the integer division, so 7 * 1000 / 60 gives 116; non-numeric
    // values throw, and a large product can overflow Int.
    copySetting(jdbcOperations, sourceOid, targetOid, valueMapper = { it.toInt() * multiplier / grain }, copyRestriction = copyRestriction, expectMissing = expectMissing)
}
