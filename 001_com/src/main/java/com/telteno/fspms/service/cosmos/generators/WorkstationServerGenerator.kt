package com.telteno.fspms.service.cosmos.generators

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.fspms.api.mib.SettingMibNode
import com.telteno.fspms.api.policy.PolicyExport

/**
 * A generator that uses particular values for servers and delegates all other values to the given delegate.
 *
 * Servers have different defaults than workstations for certain settings. To check the domain RS for the actual value,
 * this generator determines if a node is running on a server.
 * @param serverOid  oid that has a value for server
 */
class WorkstationServerGenerator(
    private val delegate: SingleSourceSettingGenerator,
    private val serverOid: String
) :
    SettingGenerator(delegate.targetOids) {

    override val sourceOids: Set<String>
        get() = delegate.sourceOids

    override fun writeValue(
        policyExport: PolicyExport, targetOid: String, json: JsonGenerator
    ) {
        val productEdition = policyExport.productEdition
        // Editions that are unknown or not Windows produce no output.
        if (productEdition != null) {
            // Only Windows editions are handled
            if (productEdition.isWindows) {
                if (productEdition.isServer) {
                    // generate "server" values if set or default values for servers
                    val value = policyExport.domainPolicies.getSettingValue(serverOid) ?:
                            getServerDefaultValue(policyExport)
                    // If no server value or default exists, nothing is written.
                    value?.run { delegate.writeValue(value, json, policyExport) }
                } else {
                    // otherwise just delegate
                    delegate.writeValue(policyExport, targetOid, json)
                }
            }
        }

    }

    private fun getServerDefaultValue(policyExport: PolicyExport): String? {
        val rsValue = policyExport.defaultSettings[serverOid]
            .takeIf { it.isPresent() }
            ?.run { node?.asText() }
        // Falls back to the MIB default when the defaults hold no text for the server oid.
        return rsValue ?: policyExport.mibs
            .getOptionalNode(SettingMibNode::class.java, serverOid, -1)
            .map { node -> node.defaultPolicy.value }
            .orElse(null)
    }

    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        val productEdition = policyExport.productEdition
        // Only Windows editions are handled
        if (productEdition == null || !productEdition.isWindows) {
            // Null here means the generator gives no lock state for this edition.
            return null
        }
        return if (productEdition.isServer) {
            // Lock state comes from the server oid, falling back to the target oid's default lock.
            delegate.isLockedOnClient(serverOid, policyExport, targetOid) ?:
                policyExport.defaultSettings[targetOid].isLockedOnClient
        } else {
            // otherwise just delegate
            delegate.isLockedOnClient(policyExport, targetOid)
        }
    }
}
