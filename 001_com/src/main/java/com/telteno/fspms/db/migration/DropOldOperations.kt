/*
 * Deletes every policy setting whose OID, as listed in oid_dictionary, is a valid MIB OID under
 * operations, except the policy-based installation OID. run first collects the matching dictionary
 * ids, then issues a single DELETE covering all of them.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.AbstractJdbcRunnable
import com.telteno.common.util.Oid
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

class DropOldOperations : AbstractJdbcRunnable() {
    override fun run(jdbcOperations: JdbcOperations) {
        val oidIds = getOldOperationsOidIds(jdbcOperations)
        // With no matching ids the IN list would be empty, so the delete is skipped.
        if (oidIds.isEmpty()) return
        NamedParameterJdbcTemplate(jdbcOperations)
            .update("DELETE FROM policy_settings WHERE oid_id in (:oids)", mapOf("oids" to oidIds))
    }

    private fun getOldOperationsOidIds(jdbcOperations: JdbcOperations): List<Int> {
        val oidIds = mutableListOf<Int>()
        jdbcOperations.query("SELECT * FROM oid_dictionary", RowCallbackHandler {
            val oid = it.getString("oid")
            if (Oid.isValidMibOid(oid) && Oid.isUnderOperations(oid) && !isPolicyBasedInstallationOid(oid)) {
                oidIds += it.getInt("id")
            }
        })
        return oidIds
    }

    // The policy-based installation OID is kept even though it is under operations
    private fun isPolicyBasedInstallationOid(oid: String) = oid == "1.3.6.1.4.1.2213.11.3.20.1.1"
}
