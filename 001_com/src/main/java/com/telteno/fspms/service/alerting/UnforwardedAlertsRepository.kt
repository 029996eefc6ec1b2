/*
 * Reads forwarding candidates from the alerts table for the alert-forwarding service, restricted
 * to one domain and every domain_tree row whose node_path begins with that domain's path. Each
 * query first resolves the domain's node path through DomainTreeRepository, then filters by id and
 * minimum severity. getAlerts pages in ascending id order, and lastAlertId gives the current
 * maximum id. Every method must run inside a transaction the caller has already opened.
 */
package com.telteno.fspms.service.alerting

import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.Alert
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.domain.DomainTreeRepository
import com.telteno.fspms.oid.OidRepository
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional
import java.sql.ResultSet

/**
 * With MANDATORY propagation, Spring rejects a call made outside an existing transaction instead
 * of starting one, and readOnly marks each call as a read.
 */
@Service
@Transactional(propagation = Propagation.MANDATORY, readOnly = true)
class UnforwardedAlertsRepository(
    private val dbOperations: DbOperations,
    private val domainTreeRepository: DomainTreeRepository
) {

    private val jdbcOperations: NamedParameterJdbcOperations = dbOperations.namedParameterJdbcOperations
    /**
     * The dictionary is read once, when the bean is built, and the row mapper uses it to turn
     * oid_id into an OID object.
     */
    private val oidDictionary = OidRepository(dbOperations).oidDictionary

    /**
     * Uses the same domain, id and severity filter as getAlerts but has no limit. The !! is safe
     * because COUNT(*) always returns one row.
     */
    fun getTotalAlertsCount(domainId: Long, afterId: Long, severity: Severity): Long {

        val domainNodePath = domainTreeRepository.getNodePath(domainId)

        return jdbcOperations.queryForObject(
            """SELECT COUNT(*) FROM alerts a 
            INNER JOIN domain_tree dt ON a.domain_id = dt.id AND dt.node_path LIKE CONCAT(:node_path, '%') 
            WHERE a.id > :after_id AND a.severity >= :severity""",
            mapOf(
                "node_path" to domainNodePath,
                "after_id" to afterId,
                "severity" to severity.level
            ),
            Long::class.java
        )!!
    }

    fun getAlerts(
        domainId: Long,
        afterId: Long,
        severity: Severity,
        batchSize: Int
    ): List<Alert> {

        val domainNodePath = domainTreeRepository.getNodePath(domainId)

        // Keyset paging: with afterId 500 and batchSize 100, the query returns up to 100 alerts
        // with ids from 501 upward in ascending order. The caller then passes the last returned id
        // as the next afterId.
        return jdbcOperations.query(
            """SELECT a.id, a.domain_id, a.ack, a.severity, a.time, a.user_name, a.oid_id, a.message_params, a.non_localized_message, a.trap_count, a.report_id 
          FROM alerts a
          INNER JOIN domain_tree dt ON a.domain_id = dt.id AND dt.node_path LIKE CONCAT(:node_path, '%')
          WHERE a.id > :after_id AND a.severity >= :severity ORDER BY a.id LIMIT :batch_size """,
            mapOf(
                "node_path" to domainNodePath,
                "after_id" to afterId,
                "severity" to severity.level,
                "batch_size" to batchSize
            ),
            RowMapper { rs: ResultSet, _: Int ->
                Alert(
                    rs.getLong("id"),
                    rs.getLong("domain_id"),
                    rs.getBoolean("ack"),
                    Severity.getSeverityByLevel(rs.getLong("severity")),
                    rs.getLong("time"),
                    rs.getString("user_name"),
                    oidDictionary[rs.getInt("oid_id")],
                    rs.getString("message_params"),
                    rs.getString("non_localized_message"),
                    rs.getLong("trap_count"),
                    rs.getLong("report_id")
                )
            }
        )

    }

    val lastAlertId: Long
        get() {
            // MAX(id) is NULL on an empty table, so the getter returns -1 in that case.
            return dbOperations.queryForObject("SELECT MAX(id) FROM alerts", Long::class.java) ?: -1L
        }

    fun getRootDomainId(): Long {
        // Runs the authenticated-user domain lookup inside getAsSystemUser, so it executes under
        // the system user's identity.
        val rootDomainId = AuthUtils.getAsSystemUser<Long, Throwable> {
            AuthUtils.getAuthenticatedUserDomainId(dbOperations)
        }
        return rootDomainId
    }

}
