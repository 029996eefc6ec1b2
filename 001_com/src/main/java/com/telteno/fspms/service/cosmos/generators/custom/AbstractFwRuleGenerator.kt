/*
 * Writes a firewall rule as one or more JSON objects through a JsonGenerator extension. It expands
 * the rule's comma-separated service entries, each entry's sub-directions and the rule's network
 * types into a cross product, with one object per combination. Each name gets a suffix only for
 * the dimensions that actually vary, so a rule that expands to a single object keeps its plain
 * name. Port lists from the matched network service pass through greaterToRange and lowerToRange
 * before they are written.
 */
package com.telteno.fspms.service.cosmos.generators.custom

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.common.lang.resolveEnum
import com.telteno.fspms.api.firewall.Action
import com.telteno.fspms.api.firewall.Direction
import com.telteno.fspms.api.firewall.FirewallNetworkProtocol
import com.telteno.fspms.api.firewall.FirewallRule
import com.telteno.fspms.api.firewall.NetworkService
import com.telteno.fspms.service.cosmos.generators.SingleSourceGenerator

/** Contains utilities methods for generators of firewall */
abstract class AbstractFwRuleGenerator(sourceOid: String) : SingleSourceGenerator(sourceOid) {

    /** Produces a JSON object for each direction, remote address and network type of the rule's services */
    protected fun JsonGenerator.rule(rule: FirewallRule, networkServices: Map<String, NetworkService>) {
        for (each in rule.services.split(',')) {
            // Each entry must have the form "key:direction", because the destructuring reads the
            // first two parts of the split.
            val (key, direction) = each.trim().split(':')
            // An entry whose key is not in networkServices writes no objects at all.
            val networkService = networkServices[key] ?: continue
            val subDirections = resolveEnum<Direction>(direction).subDirections
            // When many is true, names carry "(service name:direction id)" so that sibling objects
            // from the same rule stay distinct.
            val many = rule.services.split(',').size > 1 || subDirections.size > 1
            for (dir in subDirections) {
                for ((ix, remoteAddress) in getRemoteAddresses(rule.remoteAddresses).withIndex())
                    for (networkType in getNetworkTypesFormatted(rule)) {
                        writeStartObject()
                        // For example, with one service, one sub-direction and network types
                        // ["domain", "public"], this yields two objects, "R (domain)" and "R
                        // (public)", each followed by RULE_SUFFIX. The index suffix never appears,
                        // because getRemoteAddresses returns exactly one element.
                        val name = "${rule.name}${if (many) " (${networkService.name}:${dir.id})" else ""}${if (getNetworkTypesFormatted(rule).size > 1) " ($networkType)" else ""}${if (getRemoteAddresses(rule.remoteAddresses).size > 1) " ${ix + 1}" else ""}$RULE_SUFFIX"
                        field("name", name)
                        field("description", name)
                        field("enabled", rule.enabled)
                        field("protocol", networkService.protocol.toString())
                        field("service_name", rule.windowsServiceName)
                        field("local_addresses", rule.localAddresses)
                        field("remote_addresses", remoteAddress)
                        field("direction", dir.id)
                        field("action", rule.action.id)
                        // The send_alerts field is only written for blocking rules.
                        if (rule.action == Action.BLOCK)
                            field("send_alerts", rule.sendAlerts)
                        field("network_type", networkType)
                        field("application_path", rule.applicationPath)
                        field("application_package_id", rule.applicationPackage)
                        // For an inbound direction the remote side takes the initiator ports and
                        // the local side the responder ports. Outbound swaps these, and the ICMP
                        // list follows the outbound choice.
                        field("remote_ports", getPortsOrCodes(networkService, dir == Direction.INBOUND, forPorts = true))
                        field("local_ports", getPortsOrCodes(networkService, dir == Direction.OUTBOUND, forPorts = true))
                        field("icmp_types_and_codes", getPortsOrCodes(networkService, dir == Direction.OUTBOUND, forPorts = false))
                        field("allow_edge_traversal", false)
                        field("interface_types", rule.interfaceTypes.joinToString(","))
                        writeFieldName("interfaces")
                        writeStartArray()
                        writeEndArray()
                        writeEndObject()
                    }
            }
        }
    }

    /** Returns the remote addresses as a single entry with spaces removed */
    private fun getRemoteAddresses(addresses: String): List<String> = listOf(addresses.replace(" ", ""))

    private fun getPortsOrCodes(networkService: NetworkService, initiator: Boolean, forPorts: Boolean): String {
        // This returns "" for ports on an ICMP service and for ICMP codes on a non-ICMP service.
        if (FirewallNetworkProtocol.isIcmp(networkService.protocol) == forPorts) return ""
        return (if (initiator) networkService.initiatorPorts else networkService.responderPorts)
            .split(',')
            .asSequence()
            .map { it.trim() }
            .map(::greaterToRange)
            .map(::lowerToRange)
            .joinToString(",")
    }

    /**
     * ">1024" becomes "1025-65535". Text that does not fully match, or whose number does not fit
     * in an Int, is returned unchanged.
     */
    internal fun greaterToRange(port: String): String {
        val matchResult = greaterPattern.matchEntire(port) ?: return port
        val portFrom = matchResult.destructured.match.groupValues[1].toIntOrNull() ?: return port
        if (portFrom < 0) return port
        return "${portFrom + 1}-65535"
    }

    /**
     * "<1024" becomes "1-1023", and anything else is returned as given.
     */
    internal fun lowerToRange(port: String): String {
        val matchResult = lowerPattern.matchEntire(port) ?: return port
        val portTill = matchResult.destructured.match.groupValues[1].toIntOrNull() ?: return port
        if (portTill < 0) return port
        return "1-${portTill - 1}"
    }

    /** Returns the rule's network types, or "all" when none or every type is selected */
    private fun getNetworkTypesFormatted(rule: FirewallRule): List<String> =
        if (rule.networkTypes.containsAll(listOf("domain", "private", "public")) || rule.networkTypes.isEmpty()) listOf("all")
        else rule.networkTypes


    companion object {
        private const val RULE_SUFFIX = " (F-Secure)"
        /**
         * Both patterns are used with matchEntire, so the comparison sign and number must make up
         * the whole trimmed entry.
         */
        private val greaterPattern = Regex("""\s*>\s*(\d+)""")
        private val lowerPattern = Regex("""\s*<\s*(\d+)""")
    }
}
