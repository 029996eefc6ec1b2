/*
 * Builds a six-column policy table from Cosmos effective policies for export under a MIB table
 * node, and registers itself for that node when it is constructed. It decodes JSON scanning
 * exclusions and application control profiles from the policy tables. Enabled hash exclusions
 * become trusted rows, and single-hash start-blocking rules of the active profile become untrusted
 * rows. The same instance acts as both factory and generator and keeps no per-call state.
 */
package com.telteno.fspms.service.exclusions

import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.api.appcontrol.AppControlProfile
import com.telteno.fspms.api.appcontrol.RuleAction
import com.telteno.fspms.api.appcontrol.RuleConditionOperator
import com.telteno.fspms.api.appcontrol.RuleConditionProperty
import com.telteno.fspms.api.appcontrol.RuleEvent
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
import org.springframework.stereotype.Component

@Component
class DeepGuardApplicationsTableGenerator (exportCustomization: PolicyExportCustomization,
                                          private val schemaService: CosmosSchemaService) : PolicyTableGenerator, PolicyTableGeneratorFactory {

    companion object {
        /**
         * These are the cell values written into the boolean columns; trusted and untrusted rows
         * differ only in the third cell.
         */
        private const val ENABLED = "1"
        private const val UNTRUSTED_APPLICATION = "0"
        private const val TRUSTED_APPLICATION = "1"
        /**
         * The column order here fixes the position of every value in the rows built below: hash,
         * notes, trusted flag, enabled flag and two reserved cells left empty.
         */
        private val COLUMNS = listOf(
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("SHA-1 hash")
                        .type(PolicySettingType.STRING)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.10")
                        .build(),
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("Notes")
                        .type(PolicySettingType.STRING)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.20")
                        .build(),
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("Trusted")
                        .type(PolicySettingType.BOOLEAN)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.30")
                        .build(),
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("Enabled")
                        .type(PolicySettingType.BOOLEAN)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.40")
                        .build(),
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("reserved1")
                        .type(PolicySettingType.NUMBER)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.50")
                        .build(),
                PolicyTableColumn.Builder.policyTableColumn()
                        .name("reserved2")
                        .type(PolicySettingType.NUMBER)
                        .oid("1.3.6.1.4.1.2213.53.1.200.1.60")
                        .build()
        )
    }

    /**
     * Registration runs at construction, so the export customization can reach this generator as
     * soon as the Spring component exists.
     */
    init {
        exportCustomization.addPolicyTableGeneratorFactory("1.3.6.1.4.1.2213.53.1.200", this);
    }

    override fun getSourceOid(): String {
        return "windows.realtime_scanning.exclusions";
    }

    /**
     * The domain id is ignored and every domain gets this same instance, which works because the
     * instance holds no per-domain state.
     */
    override fun createPolicyTableGenerator(domainId: Long): PolicyTableGenerator {
        return this
    }

    /**
     * Exclusion rows come first, followed by rows from application control; a missing active
     * profile makes the whole call fail with IllegalStateException.
     */
    override fun createPolicyTable(mibEffectivePoliciesWrapper: MibEffectivePoliciesWrapper, node: TableMibNode): PolicyTable {
        val domainPolicies = mibEffectivePoliciesWrapper.effectivePolicies.domainPolicies
        val policiesWrapper = CosmosEffectivePoliciesWrapper(mibEffectivePoliciesWrapper.effectivePolicies, schemaService.defaultSettings)

        val table = policiesWrapper.getTable("windows.realtime_scanning.exclusions")

        val excludeRows: List<PolicyTableRow>
        // Exclusions are exported only when this domain setting equals exactly "1". Any other
        // value, including null, yields no exclusion rows, while the application control rows
        // below are added either way.
        if (domainPolicies.getSettingValue("1.3.6.1.4.1.2213.12.1.111.2.100.100.49") == "1") {
            // The first cell of each row is read as a JSON ScanningExclusion, and rows that decode
            // to null are dropped. For example, an enabled APPLICATION_HASH exclusion with
            // identifier "ab12" and comments "build tool" becomes ["ab12", "build tool", "1", "1",
            // "", ""].
            excludeRows = table.values
                    .mapNotNull { JsonUtils.fromJson(it[0] as String, ScanningExclusion::class.java) }
                    .filter { it.enabled }
                    .filter { it.type == ExclusionType.APPLICATION_HASH }
                    .map { PolicyTableRow.Builder.policyTableRow(*arrayOf(it.identifier, it.comments, TRUSTED_APPLICATION, ENABLED, "", "")) }
        } else {
            excludeRows = emptyList()
        }

        val blockedApplicationsRows = getRowsFromAppControl(policiesWrapper)

        return PolicyTable.Builder.policyTable()
                .columns(COLUMNS)
                .clientRows(excludeRows + blockedApplicationsRows)
                .lockedOnClient(domainPolicies.getLockedOnClient("windows.realtime_scanning.exclusions") ?: false)
                .lockedOnClientChanged(domainPolicies.isLockedOnClientChanged("windows.realtime_scanning.exclusions"))
                .lockedOnClientInherited(domainPolicies.isLockedOnClientInherited("windows.realtime_scanning.exclusions"))
                .build()
    }

    // Applications blocked from starting by a single SHA-1 rule in the active profile become untrusted rows
    private fun getRowsFromAppControl(policiesWrapper: CosmosEffectivePoliciesWrapper): List<PolicyTableRow> {
        // The active profile id is compared with each decoded profile's id, and the first match
        // wins if ids repeat.
        val activeProfileId = policiesWrapper.getSetting("windows.application_control.active_profile").value
        val profiles = policiesWrapper.getTable("windows.application_control.profiles")
        val profile = profiles.values
                .mapNotNull { JsonUtils.fromJson(it[0] as String, AppControlProfile::class.java) }
                .firstOrNull { it.id == activeProfileId }
                ?: throw IllegalStateException("No profile found for id=$activeProfileId")

        // Rules with more than one condition are skipped even if one of them is a SHA-1 match. A
        // rule blocking APPLICATION_START with the single condition TARGET_SHA1 EQUAL "cd34"
        // yields ["cd34", "", "0", "1", "", ""].
        return profile.rules.asSequence()
                .filter { it.enabled }
                .filter { it.action == RuleAction.BLOCK }
                .filter { it.events.contains(RuleEvent.APPLICATION_START) }
                .filter { it.conditions.size == 1 }
                .map { it.conditions[0] }
                .filter { it.property == RuleConditionProperty.TARGET_SHA1 }
                .filter { it.operator == RuleConditionOperator.EQUAL }
                .map { PolicyTableRow.Builder.policyTableRow(*arrayOf(it.value, "", UNTRUSTED_APPLICATION, ENABLED, "", "")) }
                .toList()
    }
}
