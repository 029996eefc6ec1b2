/*
 * Turns two per-domain leaf settings, a bind address and a bind port, into one icap_endpoints
 * table row per domain, and merges the two leaves' restrictions into one restriction on that
 * table. getCosmosTableRows and copyRestriction work the same way: they load user-0 rows for both
 * OIDs keyed by domain, take every domain that has either row, and resolve each leaf by walking
 * that domain's path upward through getValueForDomain. Settings fall back to the MIB leaf default,
 * then to a fixed literal. Restrictions are only written when resolveRestriction gives a non-null
 * result.
 */
package com.telteno.fspms.db.migration

import NortaZo.TelteNo.mib.MIBLeaf

import com.telteno.common.db.batch.JdbcBatchUpdaters
import com.telteno.common.util.Oid
import com.telteno.fspms.db.migration.ess.PolicySetting

import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowMapper

const val BIND_IP_ADDRESS_OID = "1.3.6.1.4.1.2213.75.1.10.10"
const val BIND_PORT_OID = "1.3.6.1.4.1.2213.75.1.10.20"

class MigrateIcapEndpoint : AbstractTableMigrationStep<IcapEndpoint>("linux.atlant.icap_endpoints") {

    override val copyRestrictions = true

    /**
     * Returns null for every oid and row; this step builds its rows in getCosmosTableRows.
     */
    override fun extractItem(oid: String, rowValues: List<String>): IcapEndpoint? {
        return null
    }

    override fun getCosmosTableRows(jdbcOperations: JdbcOperations): List<CosmosTableRow<IcapEndpoint>> {
        val addresses = getLeafSettings(BIND_IP_ADDRESS_OID, jdbcOperations)
        val ports = getLeafSettings(BIND_PORT_OID, jdbcOperations)

        val defaultAddress = loadDefaultSetting(jdbcOperations, BIND_IP_ADDRESS_OID, "0.0.0.0")
        // toInt throws NumberFormatException if the MIB default for the port is not numeric.
        val defaultPort = loadDefaultSetting(jdbcOperations, BIND_PORT_OID, "1344").toInt()

        // Every domain's row shares this same row id, so each domain gets a single endpoint.
        val rowId = "$targetTableOid.1"

        // A domain that set both address and port appears twice in the union; distinct keeps one
        // pair. For example, if domain 5 set only the address and domain 7 only the port, both get
        // rows, and domain 7's address comes from an ancestor or the default.
        return (addresses.values + ports.values)
            .asSequence()
            .map { it.domainId to it.nodePath }
            .distinct()
            .map { (domainId, mkPath) ->
                val address = getValueForDomain(mkPath, addresses)
                    ?.value ?: defaultAddress

                // If the nearest setting found has a null value, the default port is used; the
                // walk does not continue to higher domains.
                val port = getValueForDomain(mkPath, ports)
                    ?.run { value?.toInt() }
                    ?: defaultPort

                domainId to IcapEndpoint(true, address, port)
            }
            .onEach { (_, item) -> item.id = rowId }
            .map { (domainId, item) -> CosmosTableRow(domainId, 0, rowId, item) }
            .toList()
    }

    private fun getLeafSettings(oid: String, jdbcOperations: JdbcOperations): Map<Long, PolicySetting> {
        val rowMapper = RowMapper<PolicySetting> { rs, _ ->
            PolicySetting(
                rs.getLong("domain_id"),
                rs.getInt("oid_id"),
                rs.getLong("user_id"),
                rs.getString("value"),
                rs.getString("node_path")
            )
        }
        val oidId = getOrCreateOidId(jdbcOperations, oid)

        // associateBy keeps the last row when a domain has several matching rows.
        return jdbcOperations
            .query(
                "SELECT domain_id, oid_id, user_id, value, node_path " +
                    "FROM policy_settings s JOIN domain_tree d ON s.domain_id = d.id " +
                    "WHERE oid_id = ? AND user_id = ?",
                rowMapper,
                oidId,
                0
            )
            .associateBy { it.domainId }
    }

    private fun loadDefaultSetting(jdbcOperations: JdbcOperations, oid: String, defaultValue: String): String {
        // A missing MIB, node or leaf default all return the caller's default; a node that is not
        // a MIBLeaf makes the cast throw.
        val mib = MigrateRowsToRowId.loadMibs(jdbcOperations)[Oid.getProductOid(oid)] ?: return defaultValue
        val node = mib.getNode(oid, mib.latestVersion) as MIBLeaf? ?: return defaultValue

        return node.defaultValue ?: defaultValue
    }

    // Walks the domain path from the deepest domain upwards and returns the first value found.
    private fun <T> getValueForDomain(nodePath: String, allValues: Map<Long, T>): T? {
        // For example, "/1/4/9" gives [9, 4, 1]; if only 4 and 1 have entries, the value for 4
        // wins. A segment that is not numeric makes toLong throw.
        return nodePath
            .split("/")
            .filter { it.isNotEmpty() }
            .reversed()
            .mapNotNull { allValues[it.toLong()] }
            .firstOrNull()
    }

    override fun copyRestriction(jdbcOperations: JdbcOperations) {
        val restrictionUpdater = JdbcBatchUpdaters.createSplittingUpdater(
            jdbcOperations,
            "INSERT INTO policy_restrictions (domain_id, oid_id, user_id, final) VALUES (?, ?, ?, ?)"
        )
        // Each map holds only user-0 restriction rows for one leaf.
        val addressRestrictions = getLeafRestrictions(BIND_IP_ADDRESS_OID, jdbcOperations)
        val portRestrictions = getLeafRestrictions(BIND_PORT_OID, jdbcOperations)

        (addressRestrictions.values + portRestrictions.values)
            .map { it.domainId to it.nodePath }
            .distinct()
            .map { (domainId, mkPath) ->
                val addressFinal = getValueForDomain(mkPath, addressRestrictions)
                    ?.final

                val portFinal = getValueForDomain(mkPath, portRestrictions)
                    ?.final

                domainId to resolveRestriction(addressFinal, portFinal)
            }
            .filter { (_, restricted) -> restricted != null }
            .forEach { (domainId, restricted) ->
                restrictionUpdater.addArgs(
                    domainId,
                    getOrCreateOidId(jdbcOperations, targetTableOid),
                    0,
                    restricted
                )
            }

        // Rows queued by addArgs are only sent here, so nothing is written if an earlier step
        // throws.
        restrictionUpdater.batchUpdate()
    }

    private fun getLeafRestrictions(oid: String, jdbcOperations: JdbcOperations): Map<Long, PolicyRestriction> {
        val rowMapper = RowMapper<PolicyRestriction> { rs, _ ->
            PolicyRestriction(
                rs.getLong("domain_id"),
                rs.getInt("oid_id"),
                rs.getBoolean("final"),
                rs.getString("node_path")
            )
        }
        val oidId = getOrCreateOidId(jdbcOperations, oid)

        return jdbcOperations
            .query(
                "SELECT domain_id, oid_id, final, node_path " +
                    "FROM policy_restrictions s JOIN domain_tree d ON s.domain_id = d.id " +
                    "WHERE oid_id = ? AND user_id = ?",
                rowMapper,
                oidId,
                0
            )
            .associateBy { it.domainId }
    }

    /**
     * A final address restriction wins outright. A non-final address defers to the port flag. With
     * no address restriction, only a final port yields true. For example, (false, null) gives
     * null, and that domain gets no restriction row.
     */
    private fun resolveRestriction(addressFinal: Boolean?, portFinal: Boolean?): Boolean? {
        return when (addressFinal) {
            true -> true
            false -> portFinal
            null -> if (portFinal == true) true else null
        }
    }
}
