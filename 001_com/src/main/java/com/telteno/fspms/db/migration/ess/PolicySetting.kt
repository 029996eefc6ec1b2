/*
 * Holds one policy value, which may be null, for a domain, user, OID id and node path.
 */
package com.telteno.fspms.db.migration.ess

data class PolicySetting(
    val domainId: Long,
    val oid_id: Int,
    val user_id: Long,
    val value: String?,
    val nodePath: String
)
