/*
 * Chooses, by product edition, which setting feeds a delegate's JSON output. Atlant editions read
 * the Atlant-specific setting, which falls back to its exported default and then to the MIB
 * default. Other editions use the delegate's own source. Optional predicates can suppress output
 * in either branch, and the client lock state is resolved the same way. Without a product edition,
 * nothing is written and the lock state is null.
 */
package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.product.ProductEdition
import com.telteno.fspms.api.mib.SettingMibNode
import com.telteno.fspms.api.policy.PolicyExport

class AtlantLinuxGenerator(
    private val delegate: SingleSourceSettingGenerator,
    private val atlantOid: String,
    private val extraPredicateForAtlant: (PolicyExport, String) -> Boolean = { _, _ -> true },
    private val extraPredicateForLinux: (PolicyExport, String) -> Boolean = { _, _ -> true })
  : SettingGenerator(delegate.targetOids) {
  override val sourceOids: Set<String>
    get() = delegate.sourceOids

  override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
    policyExport.productEdition?.also { pe ->
      // Atlant editions take the value from the Atlant-specific setting
      if (pe.isAtlantProduct && extraPredicateForAtlant(policyExport, targetOid)) {
        // The policy value is used first; if there is no default either, nothing is written.
        val value = policyExport.domainPolicies.getSettingValue(atlantOid) ?: getAtlantDefaultValue(policyExport)
        value?.let { delegate.writeValue(it, json, policyExport) }
      } else if (extraPredicateForLinux(policyExport, targetOid)) {
        delegate.writeValue(policyExport, targetOid, json)
      }
    }
  }

  // An exported default takes precedence over the MIB node's default, and a missing MIB node
  // yields null.
  private fun getAtlantDefaultValue(policyExport: PolicyExport): String? =
      policyExport.defaultSettings[atlantOid].takeIf { it.isPresent() }?.node?.asText()
          ?: policyExport.mibs.getOptionalNode(SettingMibNode::class.java, atlantOid, -1)
              .map { it.defaultPolicy.value }
              .orElse(null)

  override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String) =
      policyExport.productEdition?.let {
        if (it.isAtlantProduct) {
          // Falls back to the target's default lock state when the delegate reports none for the
          // Atlant setting.
          delegate.isLockedOnClient(atlantOid, policyExport, targetOid) ?: policyExport.defaultSettings[targetOid].isLockedOnClient
        } else {
          delegate.isLockedOnClient(policyExport, targetOid)
        }
      }

  private val ProductEdition.isAtlantProduct: Boolean
    get() = this in listOf(ProductEdition.ATLANT, ProductEdition.ATLANT_PREMIUM, ProductEdition.ATLANT_FOR_VIRTUAL_ENVIRONMENTS)
}
