/*
 * Checks that a user's pending policy changes leave every affected domain in the user's subtree
 * with valid effective policies. It makes four passes in a fixed order. The first covers the
 * changed OIDs of each domain the user touched. The next two re-check every Cosmos and MIB setting
 * that holds a reference, in each domain that has one. The last covers the fixed PMS address
 * setting in domains whose address is overridden. Each pass builds effective policies from the
 * caller's getDomainPolicies function and wraps them for the MIB or Cosmos validator. A thrown
 * validation exception stops all later passes.
 */
package com.telteno.fspms.service.policy

import com.telteno.fspms.api.mib.MibNode
import com.telteno.fspms.api.mib.Mibs
import com.telteno.fspms.api.policy.CosmosEffectivePoliciesWrapper
import com.telteno.fspms.api.policy.DomainPolicies
import com.telteno.fspms.api.policy.EffectivePolicies
import com.telteno.fspms.api.policy.MibEffectivePoliciesWrapper
import com.telteno.fspms.oneclient.service.CosmosSchemaService
import com.telteno.fspms.service.mib.MibVersionRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.function.Supplier

@Service
@Transactional(readOnly = true)
class PolicyChangesValidator(
    private val affectedDomainsDiscoverer: PolicyAffectedDomainsDiscoverer,
    private val mibsSupplier: Supplier<Mibs>,
    private val mibVersionRepository: MibVersionRepository,
    private val cosmosSchemaService: CosmosSchemaService
) {

    /**
     * Both validators are plain objects owned by this service and are shared across calls.
     */
    private val cosmosSettingValidator: CosmosSettingValidator =
        CosmosSettingValidator()
    private val mibSettingValidator: MibSettingValidator =
        MibSettingValidator()

    /**
     * getDomainPolicies is called once per domain in each pass, so a domain picked up by several
     * passes is fetched and turned into effective policies again each time.
     */
    fun validate(
        userId: Long,
        userDomainNodePath: String,
        getDomainPolicies: (domainId: Long) -> DomainPolicies,
        pmsAddressOverriddenDomainIds: Set<Long>
    ) {
        val mibs = mibsSupplier.get()

        val affectedDomains = affectedDomainsDiscoverer.getDomainsWithChangedPolicies(userId, userDomainNodePath)
        validateSettings(mibs, affectedDomains, getDomainPolicies)

        // These domains are found by the reference OIDs rather than by the user's changes. Their
        // reference settings are therefore re-checked even in domains the user did not touch.
        val cosmosDomainsWithReferences = affectedDomainsDiscoverer.getDomainsHavingSettingsWithOids(
            CosmosSettingValidator.COSMOS_OIDS_WITH_REFERENCE, userDomainNodePath
        )
        validateCosmosReferences(cosmosDomainsWithReferences, getDomainPolicies)

        val oidsWithReference = mibs.oidsWithReference
        val mibDomainsWithReferences = affectedDomainsDiscoverer.getDomainsHavingSettingsWithOids(
            oidsWithReference, userDomainNodePath
        )
        validateMibReferences(mibs, mibDomainsWithReferences, getDomainPolicies)

        validatePmsAddressOverrides(mibs, pmsAddressOverriddenDomainIds, getDomainPolicies)
    }

    /**
     * Every overridden domain checks just the one fixed OID below, through the same MIB path as
     * the other passes.
     */
    private fun validatePmsAddressOverrides(
        mibs: Mibs,
        overriddenPmsAddressDomainIds: Set<Long>,
        getDomainPolicies: (Long) -> DomainPolicies
    ) {
        for (domainId in overriddenPmsAddressDomainIds) {
            // Maps product OID prefixes to the MIB version that applies to this domain's tree;
            // getMibVersion uses it to pick a version per setting OID.
            val productOidToMibVersion = mibVersionRepository.getTreeMibVersions(domainId)
            val domainPolicies = getDomainPolicies(domainId)
            val effectivePolicies = EffectivePolicies.effectivePolicies(domainPolicies)
            val mibPolicies = MibEffectivePoliciesWrapper(effectivePolicies)

            // OID of the overridden PMS address setting
            val collection = setOf("1.3.6.1.4.1.2213.11.1.14.4.2.1")
            validateMibOids(collection,productOidToMibVersion, mibs, mibPolicies, )
        }
    }

    private fun validateSettings(
        mibs: Mibs, affectedDomains: Collection<Long>,
        getDomainPolicies: (domainId: Long) -> DomainPolicies
    ) {
        for (domainId in affectedDomains) {
            val productOidToMibVersion = mibVersionRepository.getTreeMibVersions(domainId)
            val domainPolicies = getDomainPolicies(domainId)
            val effectivePolicies = EffectivePolicies.effectivePolicies(domainPolicies)
            val mibPolicies = MibEffectivePoliciesWrapper(effectivePolicies)
            val cosmosPolicies =
                CosmosEffectivePoliciesWrapper(effectivePolicies, cosmosSchemaService)

            // The same changed OIDs go to both validators; an OID with no MIB node for its version
            // is skipped by validateMibOids.
            val settingOids = domainPolicies.changedOids
            validateMibOids(settingOids, productOidToMibVersion, mibs, mibPolicies)
            validateCosmosOids(settingOids, cosmosPolicies)
        }
    }

    private fun validateCosmosReferences(
        domainsWithReferences: Collection<Long>,
        getDomainPolicies: (domainId: Long) -> DomainPolicies
    ) {
        for (domainId in domainsWithReferences) {
            val domainPolicies = getDomainPolicies(domainId)
            val effectivePolicies = EffectivePolicies.effectivePolicies(domainPolicies)
            val cosmosPolicies =
                CosmosEffectivePoliciesWrapper(effectivePolicies, cosmosSchemaService)

            val settingOids: Collection<String> = CosmosSettingValidator.COSMOS_OIDS_WITH_REFERENCE
            validateCosmosOids(settingOids, cosmosPolicies)
        }
    }


    private fun validateMibReferences(
        mibs: Mibs, domainsWithReferences: Collection<Long>,
        getDomainPolicies: (domainId: Long) -> DomainPolicies
    ) {
        for (domainId in domainsWithReferences) {
            val productOidToMibVersion = mibVersionRepository.getTreeMibVersions(domainId)
            val domainPolicies = getDomainPolicies(domainId)
            val effectivePolicies = EffectivePolicies.effectivePolicies(domainPolicies)
            val mibPolicies = MibEffectivePoliciesWrapper(effectivePolicies)

            val settingOids: Collection<String> = mibs.oidsWithReference
            validateMibOids(settingOids, productOidToMibVersion, mibs, mibPolicies)
        }
    }

    private fun validateMibOids(
        changedOids: Collection<String>,
        productOidToMibVersion: Map<String, Int>, mibs: Mibs,
        mibPolicies: MibEffectivePoliciesWrapper
    ) {
        for (oid in changedOids) {
            val mibVersion = getMibVersion(productOidToMibVersion, oid)
            // An OID with no MIB node for the resolved version is skipped without error; table
            // nodes found here are validated row by row.
            mibs.getOptionalNode(MibNode::class.java, oid, mibVersion)
                .ifPresent { settingNode: MibNode ->
                    mibSettingValidator.validate(
                        settingNode,
                        mibPolicies,
                        mibVersion
                    )
                }
        }
    }

    /**
     * Returns the version of the first entry, in map iteration order, whose key is a prefix of the
     * OID. With {"1.3.6.1.4.1.9" to 3}, the OID "1.3.6.1.4.1.9.2.1" gives 3. With no matching
     * prefix the result is NO_MIB_VERSION.
     */
    private fun getMibVersion(productOidToMibVersion: Map<String, Int>, oid: String): Int {
        for (productOid in productOidToMibVersion.entries) {
            if (oid.startsWith(productOid.key)) {
                // The key comes from the map itself, so the fallback applies only when the stored
                // value is null.
                return productOidToMibVersion[productOid.key] ?: NO_MIB_VERSION
            }
        }
        return NO_MIB_VERSION
    }


    /**
     * Each OID is handed to the Cosmos validator on its own; the order follows the collection's
     * iteration order.
     */
    private fun validateCosmosOids(
        settingOids: Collection<String>,
        cosmosPolicies: CosmosEffectivePoliciesWrapper
    ) {
        for (oid in settingOids) {
            cosmosSettingValidator.validate(oid, cosmosPolicies)
        }
    }

    companion object {
        /**
         * Sentinel version used when no product prefix matches the OID; it is still passed on to
         * the MIB node lookup.
         */
        const val NO_MIB_VERSION: Int = -1
    }
}
