/*
 * Plain value holding one policy restriction: domain, OID id, final flag and node path.
 */
package com.telteno.fspms.db.migration

data class PolicyRestriction (
    val domainId: Long,
    val oid_id: Int,
    val final: Boolean,
    val nodePath: String
)
