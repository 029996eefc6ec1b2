/*
 * Migrates user 0 template rows from a source table into a target table under the root domain. It
 * gives templates that share a name across domains distinct names, and rewrites policy settings
 * that named a template so they hold the template's id under a target leaf oid. getCosmosTableRows
 * filters the rows and hands them to copyLeafSettingsAndUpdateTemplateNames, which resolves oid
 * ids, loads settings and domain names, and builds new rows per name group while queuing setting
 * inserts. It then flushes the batch and copies restrictions. Settings left unmatched are resolved
 * against the default rows of the source table's MIB.
 */
package com.telteno.fspms.db.migration.ess

import NortaZo.TelteNo.mib.MIBTable
import com.telteno.common.db.batch.JdbcBatchUpdaters
import com.telteno.common.util.Oid
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.db.migration.AbstractTableMigrationStep
import com.telteno.fspms.db.migration.CosmosTableRow
import com.telteno.fspms.db.migration.MigrateRowsToRowId
import com.telteno.fspms.db.migration.Profile
import com.telteno.fspms.db.migration.copyRestriction
import com.telteno.fspms.db.migration.getOidId
import com.telteno.fspms.db.migration.getOrCreateOidId
import com.telteno.fspms.db.migration.getRootDomainId
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * sourceToTargetLeafOid pairs source leaf oids, whose setting values are template names, with
 * target leaf oids. defaultCosmosTemplateNameToId assigns ids to default templates by name.
 */
abstract class MigrateTemplates<T: Profile<out T>>(
  private val sourceToTargetLeafOid: Map<String, String>,
  targetTableOid: String,
  sourceTableOid: String,
  private val defaultCosmosTemplateNameToId: Map<String, String>
) : AbstractTableMigrationStep<T>(targetTableOid, arrayOf(sourceTableOid)) {

  /**
   * Rows of users other than 0 are dropped before any settings are copied.
   */
  override fun getCosmosTableRows(jdbcOperations: JdbcOperations): List<CosmosTableRow<T>> =
    super.getCosmosTableRows(jdbcOperations)
        .filter { it.userId == 0L }
        .let { copyLeafSettingsAndUpdateTemplateNames(jdbcOperations,it) }

  private fun copyLeafSettingsAndUpdateTemplateNames(jdbcOperations: JdbcOperations, tableRows: List<CosmosTableRow<T>>): List<CosmosTableRow<T>> {
    val batchUpdater = JdbcBatchUpdaters.createSplittingUpdater(
        jdbcOperations,
        "INSERT INTO policy_settings (domain_id, oid_id, user_id, value) VALUES (?, ?, ?, ?)")

    // A source oid without an existing id is skipped, so its settings are never read or copied; a
    // missing target oid id is created.
    val sourceToTargetOidIds = sourceToTargetLeafOid.mapNotNull { (sourceOid, targetOid) ->
      getOidId(jdbcOperations, sourceOid)?.let { sourceOidId ->
        sourceOidId to getOrCreateOidId(jdbcOperations, targetOid)
      }
    }.toMap()

    val namedParameterJdbcTemplate = NamedParameterJdbcTemplate(jdbcOperations)

    // User 0 settings of the mapped source leaves, together with the node path of their domain
    val importedSettings = sourceToTargetOidIds.keys.takeIf(Set<Int>::isNotEmpty)?.let {
      // The takeIf avoids querying with an empty IN list, leaving importedSettings null. The list
      // is mutable because matched settings are removed below.
      namedParameterJdbcTemplate.query("""
          SELECT domain_id, oid_id, user_id, value, node_path
            FROM policy_settings s
            JOIN domain_tree d ON s.domain_id = d.id
           WHERE oid_id IN (:oidIds)
             AND user_id = :userId
           """.trimIndent(),
          mapOf("oidIds" to it, "userId" to 0)
      ) { rs, _ ->
        PolicySetting(
            rs.getLong("domain_id"),
            rs.getInt("oid_id"),
            rs.getLong("user_id"),
            rs.getString("value"),
            rs.getString("node_path")
        )
      }.toMutableList()
    }

    val domainIdToName = getDomainIdToNameMap(
        namedParameterJdbcTemplate,
        tableRows.map(CosmosTableRow<T>::domainId).toSet()
    )
    val newTableRows = ArrayList<CosmosTableRow<T>>()
    val superPartnerId = getRootDomainId(jdbcOperations)
    // Rows with a null item are skipped. Each remaining name group becomes new templates that all
    // live in the root domain.
    tableRows.groupBy { it.item?.name }.forEach { (name, domainTemplates) ->
      if (name == null) return@forEach
      // After sorting, the first row keeps its name and every other row gets its domain appended.
      val oldTemplateToNewTemplate =
          createNewTemplates(domainTemplates.sortedWith(MigrateTemplatesClosure()), domainIdToName)
      // Each new row keeps the old row's userId but takes the root domain id and a row id derived
      // from the new template's id.
      newTableRows += oldTemplateToNewTemplate.map { (oldDomainTemplate, newTemplate) ->
        CosmosTableRow(
            superPartnerId, oldDomainTemplate.userId, PolicyTableRow.getPolicyRowId(newTemplate.id), newTemplate
        )
      }
      importedSettings?.let {
        // A setting naming this template is tied to the nearest domain on its node path that owns
        // a template of this name.
        it.filter { it.value == name }
            .map { it to domainTemplates.getTemplateForSetting(it) }
            .mapNotNull { (oldSetting, o) -> o?.let { oldSetting to o } }
            .forEach { (oldSetting, o) ->
              // Only templates that got a new counterpart receive the setting
              oldTemplateToNewTemplate[o]?.let {
                batchUpdater.addArgs(
                    oldSetting.domainId,
                    sourceToTargetOidIds[oldSetting.oid_id],
                    oldSetting.user_id,
                    it.id
                )
              }
              // The setting is removed even when no new template was found, so it is not treated
              // below as a default-template reference.
              it.remove(oldSetting)
            }
      }
    }
    importedSettings?.takeIf(List<PolicySetting>::isNotEmpty)?.let { settings ->
      // Remaining settings refer to default templates
      loadDefaultTemplates(jdbcOperations).forEach { defaultTemplate ->
        settings.filter { it.value == defaultTemplate?.name }
            .forEach {
              // The null that loadDefaultTemplates appends matches settings whose value is null,
              // which are inserted with a null value.
              batchUpdater.addArgs(it.domainId, sourceToTargetOidIds[it.oid_id], it.user_id, defaultTemplate?.id)
            }
      }
    }
    // Inserts are flushed only after all groups and defaults are processed, and before
    // restrictions are copied.
    batchUpdater.batchUpdate()
    sourceToTargetOidIds.forEach { (sourceOid, targetOid) ->
      copyRestriction(jdbcOperations, sourceOid, targetOid)
    }
    return newTableRows
  }

  /**
   * The domain_tree name wins, with the host display_name as fallback. Ids missing from the result
   * make the caller use the numeric id instead.
   */
  private fun getDomainIdToNameMap(namedParameterJdbcTemplate: NamedParameterJdbcTemplate, domainIds: Set<Long>): Map<Long, String?> =
      if (domainIds.isNotEmpty()) namedParameterJdbcTemplate
          .query(
              """
              SELECT d.id, d.name, p.display_name
                FROM domain_tree d
                LEFT JOIN host_properties p ON d.id = p.domain_id
               WHERE id IN (:ids)""".trimIndent(),
              mapOf("ids" to domainIds)
          ) { rs, _ ->
            rs.getLong(1) to (rs.getString(2) ?: rs.getString(3))
          }
          .toMap()
      else emptyMap()

  private fun createNewTemplates(
    templates: List<CosmosTableRow<T>>,
    domainIdToName: Map<Long, String?>
  ): Map<CosmosTableRow<T>, T> {
    val templateToName = LinkedHashMap<CosmosTableRow<T>, String>()
    // groupBy yields non-empty groups and null items were skipped, so index 0 and the !! hold.
    // Example: "Std" in domains 5 and 7 named A and B gives "Std" and "Std (B)".
    templateToName[templates[0]] = templates[0].item!!.name
    for (i in 1 until templates.size) {
      val name = templates[i].item!!.name
      val domainName = domainIdToName[templates[i].domainId] ?: templates[i].domainId.toString()
      templateToName[templates[i]] = createNewTemplateName(name, domainName)
    }

    return templateToName
        .mapNotNull { (t, n) -> t.item?.let { t to it.withName(n) } }
        .toMap()
  }

  protected open fun createNewTemplateName(oldName: String, domainName: String) = "$oldName ($domainName)"

  /**
   * Path segments are read from the deepest up to the root. For "/1/5/9" with templates in domains
   * 1 and 5, domain 5 wins. A non-numeric segment makes toLong throw.
   */
  private fun List<CosmosTableRow<T>>.getTemplateForSetting(setting: PolicySetting) =
      setting.nodePath.split('/')
          .filter { it.isNotEmpty() }
          .asReversed()
          .asSequence()
          .mapNotNull { nodeId -> firstOrNull { it.domainId == nodeId.toLong() } }
          .firstOrNull()

  /**
   * Default rows come from the latest MIB version of the source table's product, with ids
   * overridden by name. The !! throws when the MIB, node or default rows are absent.
   */
  private fun loadDefaultTemplates(jdbcOperations: JdbcOperations): List<T?> =
      MigrateRowsToRowId.loadMibs(jdbcOperations)[Oid.getProductOid(sourceTableOids[0])]
          ?.let { it.getNode(sourceTableOids[0], it.getLatestVersion()) as MIBTable? }
          ?.let { it.getDefaultRowValues(it.mib.getLatestVersion()) }
          ?.map { extractItem(sourceTableOids[0], it.toList()) }
          ?.onEach { profile -> profile?.let { defaultCosmosTemplateNameToId[it.name]?.let { id -> it.id = id } } }!! + null
}
