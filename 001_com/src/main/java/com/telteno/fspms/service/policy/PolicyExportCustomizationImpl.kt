/*
 * Keeps the OID-keyed registries of policy setting generator factories, table row filter factories
 * and table generator factories. Each registry is a private HashMap exposed through an
 * unmodifiable view of that same map, so entries added later through the add methods show up in
 * the read-only properties. Factories register themselves, as ProxyOutdatedAgeSettingFactory does
 * from its init block. Registering a table generator also updates a reverse index from its source
 * OID to the OIDs of the tables generated from it.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.policy.PolicyExportCustomization
import com.telteno.fspms.api.policy.PolicySettingGeneratorFactory
import com.telteno.fspms.api.policy.PolicyTableGeneratorFactory
import com.telteno.fspms.api.policy.PolicyTableRowFilterFactory

import java.util.Collections
import java.util.HashMap

import org.springframework.stereotype.Service

@Service
class PolicyExportCustomizationImpl : PolicyExportCustomization {
    private val mutablePolicyTableRowFilterFactories = HashMap<String, PolicyTableRowFilterFactory>()
    override val policyTableRowFilterFactories: Map<String, PolicyTableRowFilterFactory> =
        Collections.unmodifiableMap(mutablePolicyTableRowFilterFactories)
    private val mutablePolicyTableGeneratorFactories = HashMap<String, PolicyTableGeneratorFactory>()
    override val policyTableGeneratorFactories: Map<String, PolicyTableGeneratorFactory> =
        Collections.unmodifiableMap(mutablePolicyTableGeneratorFactories)
    /**
     * Maps each source OID to the OIDs of the table generators whose factory names it, in
     * registration order.
     */
    private val mutableSourceOidToGeneratedTableOids = HashMap<String, MutableList<String>>()
    override val sourceOidToGeneratedTableOids: Map<String, List<String>> =
        Collections.unmodifiableMap(mutableSourceOidToGeneratedTableOids)
    private val mutablePolicySettingGeneratorFactories = HashMap<String, PolicySettingGeneratorFactory>()
    override val policySettingGeneratorFactories: Map<String, PolicySettingGeneratorFactory> =
        Collections.unmodifiableMap(mutablePolicySettingGeneratorFactories)

    /**
     * A second registration under the same OID replaces the earlier factory without notice.
     */
    override fun addPolicySettingGeneratorFactory(oid: String, generator: PolicySettingGeneratorFactory) {
        mutablePolicySettingGeneratorFactories[oid] = generator
    }

    override fun addPolicyTableRowFilterFactory(oid: String, factory: PolicyTableRowFilterFactory) {
        mutablePolicyTableRowFilterFactories[oid] = factory
    }

    override fun addPolicyTableGeneratorFactory(oid: String, factory: PolicyTableGeneratorFactory) {
        mutablePolicyTableGeneratorFactories[oid] = factory
        // For example, registering "A" and then "B", both with sourceOid "S", gives S -> [A, B]. A
        // null sourceOid adds no index entry. Registering the same oid twice replaces its factory
        // in the map but appends the oid to the list a second time.
        factory.sourceOid?.let { mutableSourceOidToGeneratedTableOids.computeIfAbsent(it) { _ -> ArrayList() }.add(oid) }
    }
}
