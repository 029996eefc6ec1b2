/*
 * Turns the exclusion list stored under the realtime scanning setting key into a two-column policy
 * table for a given OID and scope. Constructing a subclass registers the instance as the
 * table-generator factory for its OID. The factory returns that same instance for every domain.
 * createPolicyTable reads the effective settings together with the schema defaults, parses each
 * stored row as JSON, and keeps enabled file or folder path exclusions that match the scope. It
 * then copies the key's lock state onto the table.
 */
package com.telteno.fspms.service.exclusions

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.exclusions.ExclusionScope
import com.telteno.fspms.api.exclusions.ExclusionType
import com.telteno.fspms.api.exclusions.ScanningExclusion
import com.telteno.fspms.api.mib.TableMibNode
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExportCustomization
import com.telteno.fspms.api.policy.PolicySettingType
import com.telteno.fspms.api.policy.PolicyTable
import com.telteno.fspms.api.policy.PolicyTableColumn
import com.telteno.fspms.api.policy.PolicyTableGenerator
import com.telteno.fspms.api.policy.PolicyTableGeneratorFactory
import com.telteno.fspms.api.policy.PolicyTableRow
import com.telteno.fspms.oneclient.service.CosmosSchemaService

/**
 * Generates a PolicyTable of scanning exclusions read from the Cosmos settings.
 */
abstract class ScanningExcludedObjectsTableGenerator(
        val oid: String,
    val scope: ExclusionScope,
        exportCustomization: PolicyExportCustomization,
        private val schemaService: CosmosSchemaService) : PolicyTableGenerator, PolicyTableGeneratorFactory {

    /**
     * Column OIDs extend the table OID with .1.1 and .1.2, so an oid X gives X.1.1 for Object and
     * X.1.2 for Comments.
     */
    private val columns = listOf(
            PolicyTableColumn.Builder.policyTableColumn()
                    .name("Object")
                    .type(PolicySettingType.STRING)
                    .oid("$oid.1.1")
                    .build(),
            PolicyTableColumn.Builder.policyTableColumn()
                    .name("Comments")
                    .type(PolicySettingType.STRING)
                    .oid("$oid.1.2")
                    .build()
    )

    /**
     * Runs after columns is initialised, because property initialisers and init blocks run in
     * declaration order.
     */
    init {
        exportCustomization.addPolicyTableGeneratorFactory(oid, this)
    }

    /**
     * Same setting key that createPolicyTable reads and checks for lock flags.
     */
    override fun getSourceOid(): String = "windows.realtime_scanning.exclusions"

    /**
     * domainId is ignored: every domain gets this instance, whose fields do not change after
     * construction.
     */
    override fun createPolicyTableGenerator(domainId: Long): PolicyTableGenerator = this

    /**
     * Create the policy table.
     */
    override fun createPolicyTable(mibEffectivePoliciesWrapper: MibEffectivePoliciesWrapper, node: TableMibNode): PolicyTable {
        // The lock flags at the end are read from these domain policies, not from the wrapper.
        val domainPolicies = mibEffectivePoliciesWrapper.effectivePolicies.domainPolicies
        // Effective policies are combined with the schema's default settings before the exclusion
        // table is read.
        val effectivePoliciesWrapper = CosmosEffectivePoliciesWrapper(mibEffectivePoliciesWrapper.effectivePolicies, schemaService.defaultSettings)
        val wrapperTable = effectivePoliciesWrapper.getTable("windows.realtime_scanning.exclusions")

        // Each table row holds the exclusion as JSON in its first cell
        val clientRows: List<PolicyTableRow> = wrapperTable.values
                .asSequence()
                .mapNotNull { JsonUtils.fromJson(it[0], ScanningExclusion::class.java) }
                .filter { it.enabled && (it.type == ExclusionType.FILE_PATH || it.type == ExclusionType.FOLDER_PATH) }
                .filter { it.scope == scope || it.scope == ExclusionScope.ALL }
                .map {
                    // Identifier and comments fill the Object and Comments columns by position.
                    // For example, an enabled FOLDER_PATH exclusion with scope ALL appears in
                    // every scope's table. A disabled exclusion, one of another type, or one with
                    // a different specific scope is dropped, and rows whose JSON yields null are
                    // skipped.
                    PolicyTableRow.Builder.policyTableRow(
                            it.identifier,
                            it.comments
                    )
                }
                .toList()

        // If no lock value is stored for the key, the table is marked unlocked. The changed and
        // inherited flags are passed through as returned.
        return PolicyTable.Builder.policyTable()
                .columns(columns)
                .clientRows(clientRows)
                .lockedOnClient(domainPolicies.getLockedOnClient("windows.realtime_scanning.exclusions") ?: false)
                .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged("windows.realtime_scanning.exclusions"))
                .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited("windows.realtime_scanning.exclusions"))
                .build()
    }
}
