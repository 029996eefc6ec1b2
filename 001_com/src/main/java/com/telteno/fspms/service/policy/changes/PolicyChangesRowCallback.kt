/*
 * Collects the rows of a Spring JDBC query into a map from OID to domain id to value; subclasses
 * override getValue to build richer values from the same row.
 */
package com.telteno.fspms.service.policy.changes

import org.apache.commons.collections4.BidiMap
import org.springframework.jdbc.core.RowCallbackHandler
import java.sql.ResultSet

open class PolicyChangesRowCallback<T>(private val oidDictionary: BidiMap<Int, OID>,
                                       protected val fieldName: String)
    : RowCallbackHandler {
    private val items = mutableMapOf<OID, MutableMap<DomainTreeNodeId, T?>>()
    /**
     * Read-only view of items, filled as processRow is called.
     */
    val changedItems: Map<OID, Map<DomainTreeNodeId, T?>> = items

    override fun processRow(rs: ResultSet) {
        // The !! throws if oid_id has no entry in the dictionary.
        val oid = oidDictionary[rs.getInt("oid_id")]!!
        val domainId = rs.getLong("domain_id")
        val value: T? = getValue(rs)
        val valuesByDomain = items.computeIfAbsent(oid) { mutableMapOf() }
        // A later row for the same OID and domain overwrites the earlier one, so the query's order
        // decides which value is kept.
        valuesByDomain[domainId] = value
    }

    @Suppress("UNCHECKED_CAST")
    open fun getValue(rs: ResultSet): T? {
        return rs.getObject(fieldName) as T?
    }
}
