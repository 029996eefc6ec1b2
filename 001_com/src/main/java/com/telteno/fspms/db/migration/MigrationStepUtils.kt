/*
 * JDBC helpers for migration steps: they look up an OID's dictionary id, insert the OID when it is
 * absent, and find the root domain id.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.JdbcUtils
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.ResultSetExtractor

/**
 * Returns the id of the first matching row, or null when the OID is not in oid_dictionary.
 */
fun getOidId(jdbcOperations: JdbcOperations, oid: String): Int? {
    return jdbcOperations.query(
        "SELECT id FROM oid_dictionary WHERE oid=?", arrayOf<Any>(oid),
        ResultSetExtractor<Int?> { rs ->
            if (rs.next()) {
                rs.getInt("id")
            } else null
        }
    )
}

/**
 * Looks the OID up first and inserts only on a miss, then reads the id back. The !! throws if that
 * second read still finds no row.
 */
fun getOrCreateOidId(jdbcOperations: JdbcOperations, oid: String): Int {
    var id: Int? = getOidId(jdbcOperations, oid)

    if (id == null) {
        jdbcOperations.update(
            "INSERT INTO oid_dictionary (oid) VALUES (?)", oid
        )

        id = getOidId(jdbcOperations, oid)
    }

    return id!!
}

/**
 * Returns the id of the parentless DOM node in domain_tree.
 */
fun getRootDomainId(jdbcOperations: JdbcOperations): Long {
    val queryForOptional = JdbcUtils.queryForOptional(
        jdbcOperations,
        "SELECT id FROM domain_tree WHERE parent_id IS NULL AND node_type = 'DOM'",
        java.lang.Long.TYPE
    )

    if (queryForOptional.isPresent) {
        return queryForOptional.get()
    } else {
        // no root domain row found, fall back to the default id
        return 1L
    }
}
