/*
 * Inserts value 1 for the SWUP enabled OID as a root-domain policy setting. It then raises every
 * non-null domain_tree policy_counter by one and queues an audit entry for logging after commit.
 * If any step throws DataAccessException, the remaining steps are skipped and run returns
 * normally.
 */
package com.telteno.fspms.db.migration

import com.telteno.common.db.init.JdbcRunnable
import com.telteno.commons.java.spring.transaction.runAfterCommit
import com.telteno.fspms.service.policy.PolicyAuditLogger
import com.telteno.fspms.service.policy.PolicySettingAuditCollector
import org.springframework.dao.DataAccessException
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.RowCallbackHandler

/**
 * We want to enable SWUP for existing customers.
 * The SWUP enabled setting is set on the root domain.
 */
class EnableSwupForExistingCustomers : JdbcRunnable {

    override fun run(jdbcOperations: JdbcOperations) {
        val swupEnabledOidId = getOrCreateOidId(jdbcOperations, "1.3.6.1.4.1.2213.59.1.10")
        val rootDomainId = getRootDomainId(jdbcOperations)
        try {
            jdbcOperations.execute(
                "INSERT INTO policy_settings (domain_id, oid_id, user_id, value) VALUES " +
                        "($rootDomainId, $swupEnabledOidId, 0, 1);"
            )
            // direct updates of policy_counter
            val counters = mutableMapOf<Long, Long>()
            // All counters are read into the map before any row is updated, so no row changes
            // while the result set is being read; e.g. a stored counter of 7 is written back as 8.
            jdbcOperations.query("SELECT id, policy_counter FROM domain_tree WHERE policy_counter IS NOT NULL", RowCallbackHandler {
                counters[it.getLong(1)] = it.getLong(2) + 1L
            })
            counters.forEach { (domainId, counter) ->
                jdbcOperations.update("UPDATE domain_tree SET policy_counter = '${counter}' WHERE id = ${domainId}")
            }
            val auditCollector = PolicySettingAuditCollector("setting")
            auditCollector.addItemChange(rootDomainId, "1.3.6.1.4.1.2213.59.1.10", 0, 1)
            PolicyAuditLogger("local user", "audit.policy").run {
                addPolicyChanges(auditCollector)
                // The log call is deferred through runAfterCommit so the audit entry follows the
                // committed insert and counter updates rather than being written immediately.
                runAfterCommit {
                    logPolicyChanges()
                }
            }
        } catch (e: DataAccessException) {
            // database errors are ignored and the migration is skipped
        }

    }
}
