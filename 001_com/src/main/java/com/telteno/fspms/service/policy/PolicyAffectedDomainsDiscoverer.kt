/*
 * Runs read-only SQL lookups that return ids of domains inside a user's subtree of the domain
 * tree. One lookup finds domains where a given user has rows in the settings, restrictions or
 * table-row policy tables. The other finds domains with settings or table rows stored under given
 * OIDs. Both keep a domain only when its domain_tree node_path starts with the caller's node path.
 * PolicyChangesValidator uses these ids to choose which domains to re-validate.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.oid.OidRepository
import org.apache.commons.collections4.BidiMap
import org.springframework.jdbc.core.SingleColumnRowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional(readOnly = true)
class PolicyAffectedDomainsDiscoverer(
    dbOperations: DbOperations,
    oidRepository: OidRepository,
) {

    private val namedParameterJdbcOperations: NamedParameterJdbcOperations =
        dbOperations.namedParameterJdbcOperations
    /**
     * Maps the numeric oid_id stored in the policy tables to the dotted OID string; lookups here
     * go from string to id.
     */
    private val oidDictionary: BidiMap<Int, String> =
        oidRepository.oidDictionary

    /**
     * UNION removes duplicates, so each domain appears once even when the user touched it in all
     * three tables. Because node_path is filtered in WHERE after the LEFT JOIN, a domain id with
     * no domain_tree row is dropped. With path "/1/4/", domains at "/1/4/" and "/1/4/7/" both
     * match.
     */
    fun getDomainsWithChangedPolicies(
        userId: Long,
        userDomainNodePath: String,
    ): List<Long> {
        return namedParameterJdbcOperations.query(
            "SELECT affected_domains.domain_id FROM (   SELECT DISTINCT domain_id FROM policy_settings WHERE user_id = :userId    UNION    SELECT DISTINCT domain_id FROM policy_restrictions WHERE user_id = :userId    UNION    SELECT DISTINCT domain_id FROM policy_table_rows WHERE user_id = :userId ) AS affected_domains LEFT JOIN domain_tree ON affected_domains.domain_id = domain_tree.id WHERE node_path LIKE CONCAT(:nodePath, '%')",
            mapOf(
                "userId" to userId,
                "nodePath" to userDomainNodePath
            ),
            SingleColumnRowMapper(Long::class.java)
        )
    }

    /**
     * Unlike the user query, policy_restrictions is not consulted, and the results are ordered by
     * node_path.
     */
    fun getDomainsHavingSettingsWithOids(
        oids: Collection<String>,
        userDomainNodePath: String,
    ): List<Long> {
        // OIDs are converted to their numeric ids because the tables store oid_id rather than the
        // OID string.
        val oidIds = oids.map { oidDictionary.getKey(it) }
        return namedParameterJdbcOperations.query(
            "SELECT affected_domains.domain_id FROM (   SELECT DISTINCT domain_id FROM policy_settings WHERE oid_id IN (:oids)   UNION   SELECT DISTINCT domain_id FROM policy_table_rows WHERE oid_id IN (:oids)) AS affected_domains LEFT JOIN domain_tree ON affected_domains.domain_id = domain_tree.id WHERE node_path LIKE CONCAT(:nodePath, '%')ORDER BY node_path",
            mapOf(
                "nodePath" to userDomainNodePath,
                "oids" to oidIds
            ),
            SingleColumnRowMapper(Long::class.java)
        )
    }

}
