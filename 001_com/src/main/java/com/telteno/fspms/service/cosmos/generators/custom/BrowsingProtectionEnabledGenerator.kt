package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.write
import com.telteno.fspms.api.mib.Mibs
import com.telteno.fspms.api.mib.SettingMibNode
import com.telteno.fspms.api.policy.DomainPolicies
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.fspms.service.mib.MibsLoadedEvent
import com.telteno.fspms.service.mib.MibsUpdatedEvent
import java.util.function.Supplier
import org.springframework.context.event.EventListener

class BrowsingProtectionEnabledGenerator(private val sourceOid: String,
                                         targetOid: String,
                                         private val mibs: Supplier<Mibs>)
    : SettingGenerator(setOf(targetOid), setOf(sourceOid)) {

    /**
     * Volatile because the event listener replaces these nodes while exports may be reading them
     * on other threads.
     */
    @Volatile
    private lateinit var bpEnabledNode: SettingMibNode

    @Volatile
    private lateinit var enabledNode: SettingMibNode

    /**
     * Runs on every MIB load and update so both nodes follow the current MIB; writeValue before
     * the first event fails on the uninitialized lateinit nodes.
     */
    @EventListener(classes = [MibsLoadedEvent::class, MibsUpdatedEvent::class])
    fun getNodes() {
        val mibs = mibs.get()
        // -1 requests the latest version of the node
        bpEnabledNode = mibs.getNode(SettingMibNode::class.java, "1.3.6.1.4.1.2213.61.1.3", -1)
        enabledNode = mibs.getNode(SettingMibNode::class.java, sourceOid, -1)
    }

    override fun writeValue(policyExport: PolicyExport, targetOid: String, json: JsonGenerator) {
        val domainPolicies = policyExport.domainPolicies
        // The target is enabled only when both the global browsing protection node and the source
        // node hold "1"; any other string counts as disabled.
        val bpEnabled = getValue(domainPolicies, bpEnabledNode) == "1"
        val enabled = bpEnabled && getValue(domainPolicies, enabledNode) == "1"

        // Only written when it differs from the default for the target, so an unchanged value
        // stays out of the output.
        if (policyExport.defaultSettings[targetOid].node.booleanValue() != enabled) {
            json.write(enabled)
        }
    }

    override fun isLockedOnClient(policyExport: PolicyExport, targetOid: String): Boolean? {
        val domainPolicies = policyExport.domainPolicies

        // There is a rare case when browsing protection is disabled, though the actual setting is locked to enabled.
        // In this case the only reasonable solution is to consider the setting as locked, since it cannot be changed
        // without changing bp enabled setting, which can't be changed, anyway
        val bpEnabled = getValue(domainPolicies, bpEnabledNode) == "1"
        // Locked if browsing protection is off, or if either node is locked.
        val locked = !bpEnabled || isLocked(domainPolicies, bpEnabledNode) || isLocked(domainPolicies, enabledNode)

        // Returning null means the lock state matches the default and nothing needs to be sent.
        if (policyExport.defaultSettings[targetOid].isLockedOnClient != locked) {
            return locked
        }

        return null
    }

    /**
     * The domain policy value wins; without one the node's default policy value is used.
     */
    private fun getValue(domainPolicies: DomainPolicies, node: SettingMibNode): String {
        return domainPolicies.getSettingValue(node.oid) ?: node.defaultPolicy.value
    }
    private fun isLocked(domainPolicies: DomainPolicies, node: SettingMibNode): Boolean {
        return domainPolicies.getLockedOnClient(node.oid) ?: node.defaultPolicy.isLockedOnClient
    }
}
