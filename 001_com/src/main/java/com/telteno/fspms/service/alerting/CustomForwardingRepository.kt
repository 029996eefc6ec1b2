/*
 * Reads and writes per-domain forwarding configuration rows in data_forwarding_config, and every
 * method must run inside an already open transaction. Saving is an upsert done as an update
 * followed, if needed, by an insert keyed on domain and config type. Reads pass rows to row
 * callbacks that build the configurations, optionally limited to the authenticated user's domain
 * subtree.
 */
package com.telteno.fspms.service.alerting

import com.telteno.common.monitoring.Monitored
import com.telteno.fspms.api.alerts.CustomForwardingConfiguration
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.db.DbOperations
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

@Monitored
@Repository
@Transactional(propagation = Propagation.MANDATORY)
class CustomForwardingRepository(
    private val dbOperations: DbOperations
) {
    fun saveConfig(config: DomainAlertForwarding) {
        val updated = dbOperations.update(
                """          UPDATE data_forwarding_config
          SET configuration = ?
          WHERE domain_id = ? AND config_type = ?""",
                config.configuration, config.domainId, config.configType)

        // Zero updated rows means no row exists yet for this domain and config type, so one is
        // inserted instead.
        if (updated == 0) {
            dbOperations.insert(
                    """INSERT INTO data_forwarding_config (domain_id, config_type, configuration)
VALUES (?, ?, ?)""",
                    config.domainId, config.configType, config.configuration)
        }
    }

    fun removeConfigs(domainId: Long) {
        // Deletes the rows for every config type of the domain in one statement.
        dbOperations.update("DELETE FROM data_forwarding_config WHERE domain_id = ?", domainId)
    }

    fun getConfigurations(): List<CustomForwardingConfiguration> {
        val callback = MultipleDataForwardingRowCallback()
        var query = """
      SELECT domain_id, config_type, configuration
      FROM data_forwarding_config dfc
      """

        val nodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations)
        // Without a node path, for example for the system user, the query runs unfiltered and
        // returns every domain's rows.
        if (nodePath.isNullOrBlank()) {
            dbOperations.query(query.trimIndent(), callback)
        } else {
            // restrict to the subtree of the authenticated user's domain
            query += "INNER JOIN domain_tree dt ON dfc.domain_id = dt.id AND dt.node_path LIKE CONCAT(?, '%')"

            dbOperations.query(query.trimIndent(), arrayOf(nodePath), callback)
        }
        return callback.results
    }

    fun getConfigurationForDomain(domainId: Long): CustomForwardingConfiguration {
        // The callback is bound to the requested domain id, and its result is read only after the
        // query has passed it every matching row.
        val callback = SingleResultRowCallback(domainId)
        dbOperations.query("""
      SELECT domain_id, config_type, configuration
      FROM data_forwarding_config dfc
      WHERE domain_id = ?
      """, arrayOf(domainId), callback)

        return callback.result
    }
}
