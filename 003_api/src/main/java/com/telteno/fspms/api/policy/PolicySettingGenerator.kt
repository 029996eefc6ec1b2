package com.telteno.fspms.api.policy

import com.telteno.fspms.api.mib.SettingMibNode

/**
 * Implementors of this interface are able to generate a PolicySetting from the entire DB wrapper.
 *
 * @see PolicySetting
 * @see PolicySettingGeneratorFactory
 * @see SettingMibNode
 * */
interface PolicySettingGenerator {
    /**
     * Creates a policy setting for the node, using data from the wrapper.
     *
     * @param effectivePoliciesWrapper The wrapper of the entire DB.
     * @param node The node to generate the policy setting for.
     * @return The newly created [PolicySetting] for the node.
     * */
    fun createPolicySetting(
        effectivePoliciesWrapper: MibEffectivePoliciesWrapper,
        node: SettingMibNode
    ): PolicySetting
}
