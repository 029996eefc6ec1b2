/*
 * Registers itself as the setting generator factory for one fixed OID while Spring constructs it.
 * Its generators report the proxy outdated age. Each createSettingGenerator call reads
 * dbUpdateService.outdatedDays once, so a generator keeps the value from its creation rather than
 * reading it again for every setting. The built setting ignores the effective policies it is
 * given.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.dbupdate.DbUpdateService
import com.telteno.fspms.api.mib.SettingMibNode
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.PolicyExportCustomization
import com.telteno.fspms.api.policy.PolicySetting
import com.telteno.fspms.api.policy.PolicySettingGenerator
import com.telteno.fspms.api.policy.PolicySettingGeneratorFactory
import com.telteno.fspms.api.policy.PolicySettingType
import com.telteno.fspms.api.policy.PolicyValidationResult

import org.springframework.stereotype.Component

@Component
class ProxyOutdatedAgeSettingFactory(policyExportCustomization: PolicyExportCustomization, private val dbUpdateService: DbUpdateService
) : PolicySettingGeneratorFactory {
    init {
        // Because registration runs in init, the factory is already in the customization's map
        // once this bean exists.
        policyExportCustomization.addPolicySettingGeneratorFactory("1.3.6.1.4.1.2213.46.1.310.10", this)
    }

    override fun createSettingGenerator() = ProxyOutdatedAgeGenerator(dbUpdateService.outdatedDays)

    /**
     * outdatedAge is fixed when the generator is created and is the only input to the setting's
     * value.
     */
    inner class ProxyOutdatedAgeGenerator(val outdatedAge: Int) : PolicySettingGenerator {
        override fun createPolicySetting(
            effectivePoliciesWrapper: MibEffectivePoliciesWrapper,
            node: SettingMibNode
        ): PolicySetting {
            // The OID comes from the node, and the value is the decimal string of outdatedAge, for
            // example 30 -> "30". The setting is always marked as inherited, unchanged and valid.
            val setting = PolicySetting.Builder.policySetting()
                .oid(node.oid)
                .type(PolicySettingType.UNSIGNED_NUMBER)
                .value(outdatedAge.toString())
                .valueInherited(true)
                .changed(false)
                .validationResult(PolicyValidationResult.VALID_VALUE)
                .build()
            return setting
        }
    }
}
