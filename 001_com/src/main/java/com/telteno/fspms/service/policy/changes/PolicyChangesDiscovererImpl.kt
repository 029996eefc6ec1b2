/*
 * Gathers the authenticated user's pending changes to setting values, client locks, notes and
 * table rows, and merges them into one SettingChanges per OID. getChangedPolicies runs the four
 * lookups, then groupChangesByOids combines them. Later merge steps take entries out of the shared
 * maps, so each OID's result is built once and is not overwritten.
 */
package com.telteno.fspms.service.policy.changes

import com.telteno.fspms.api.policy.SettingNote
import com.telteno.fspms.api.policy.changes.PolicyChangesDiscoverer
import com.telteno.fspms.api.policy.changes.SettingChanges
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.oid.OidRepository
import com.telteno.fspms.service.policy.notes.SettingNoteRepository
import com.telteno.fspms.service.policy.restrictions.RestrictionRepository
import com.telteno.fspms.service.policy.settings.SettingRepository
import org.intellij.lang.annotations.Language
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service("policyChangesDiscoverer")
@Transactional(readOnly = true)
class PolicyChangesDiscovererImpl(oidRepository: OidRepository,
                                  private val dbOperations: DbOperations,
                                  private val settingRepository: SettingRepository,
                                  private val restrictionRepository: RestrictionRepository,
                                  private val settingNoteRepository: SettingNoteRepository)
    : PolicyChangesDiscoverer {
    
    /**
     * Named-parameter template over dbOperations, so the table-row query can bind :userId.
     */
    private val namedParameterJdbcOperations = NamedParameterJdbcTemplate(dbOperations)
    /**
     * Read once at construction; it maps the query's integer oid_id to an OID.
     */
    private val oidDictionary = oidRepository.oidDictionary

    override fun getChangedPolicies(): Map<String, SettingChanges> {
        // Every lookup below is limited to this user's rows.
        val userId = AuthUtils.getAuthenticatedUserId(dbOperations)
        val valueChanges = settingRepository.getPolicyItemChanges(userId)
        val lockedOnClientChanges = restrictionRepository.getPolicyItemChanges(userId)
        val noteChanges = settingNoteRepository.getPolicyItemChanges(userId)
        val rowChanges = getTableRowChanges(userId)

        // rowChanges is copied into a mutable map because the merge removes the entries it has
        // used.
        return groupChangesByOids(valueChanges, lockedOnClientChanges, noteChanges, rowChanges.toMutableMap())
    }

    private fun getTableRowChanges(userId: Long):
            Map<String, Map<Long, Map<String, List<String>?>>> {
        // The join supplies node_path, which queryTableRowChanges needs to adjust firewall rule
        // priority.
        @Language("SQL")
        val queryTableRows = "SELECT oid_id, policy_table_rows.domain_id, row_id, row_values, node_path " +
                "FROM policy_table_rows " +
                "JOIN domain_tree ON domain_tree.id = policy_table_rows.domain_id " +
                "WHERE user_id = :userId " +
                "ORDER BY oid_id, row_id, node_path, user_id"
        val args = mapOf("userId" to userId)
        // includeDeletedValues = true keeps deleted rows as null entries, so a deletion is
        // reported as a change rather than dropped.
        return queryTableRowChanges(queryTableRows, args, namedParameterJdbcOperations,
            oidDictionary, includeDeletedValues = true)
    }

    /**
     * Each pass takes from the later maps whatever belongs to its OIDs, so later passes see only
     * leftovers. For example, an OID with a value change and a note is built in the first pass
     * with that note, which is removed, and the notes pass no longer sees it.
     */
    private fun groupChangesByOids(valueChanges: Map<OID, Map<DomainTreeNodeId, String?>>,
                                   lockedOnClientChanges:
                                   MutableMap<OID, Map<DomainTreeNodeId, Boolean?>>,
                                   noteChanges:
                                   MutableMap<OID, Map<DomainTreeNodeId, SettingNote?>>,
                                   rowChanges:
                                   MutableMap<OID, Map<DomainTreeNodeId, Map<String, List<String>?>>>):
            Map<OID, SettingChanges> {
        val result = mutableMapOf<OID, SettingChanges>()

        // OIDs with value changes take their locks, notes and rows as well.
        valueChanges.keys.forEach { oid ->
            result[oid] =
                SettingChanges(valueChanges.getOrEmpty(oid),
                    lockedOnClientChanges.removeOrEmpty(oid),
                    noteChanges.removeOrEmpty(oid),
                    rowChanges.removeOrEmpty(oid))
        }

        // Only OIDs with row changes but no value change are left here, and their locks and notes
        // are attached.
        rowChanges.keys.forEach { oid ->
            val rows = rowChanges.getOrEmpty(oid)
            val locked = lockedOnClientChanges.removeOrEmpty(oid)
            val notes = noteChanges.removeOrEmpty(oid)
            result[oid] = SettingChanges(lockedOnClient = locked, notes = notes, rows = rows)
        }

        // These OIDs have only lock changes, possibly with notes.
        lockedOnClientChanges.keys.forEach { oid ->
            result[oid] = SettingChanges(
                lockedOnClient = lockedOnClientChanges.getOrEmpty(oid),
                notes = noteChanges.removeOrEmpty(oid))
        }

        // Only note changes remain, for OIDs that appear in no other map.
        noteChanges.keys.forEach {  oid ->
            result[oid] = SettingChanges(notes = noteChanges.getOrEmpty(oid))
        }

        return result
    }

    /**
     * Gives the OID's entry and takes it out of the map, or gives an empty map if there is none.
     */
    private fun <T> MutableMap<OID, Map<DomainTreeNodeId, T>>.removeOrEmpty(
        oid: OID):
            Map<DomainTreeNodeId, T> = remove(oid) ?: emptyMap()

    /**
     * Reads without removing; it is used on the map whose keys are being iterated.
     */
    private fun <T> Map<OID, Map<DomainTreeNodeId, T>>.getOrEmpty(
        oid: OID):
            Map<DomainTreeNodeId, T> = this[oid] ?: emptyMap()
}
