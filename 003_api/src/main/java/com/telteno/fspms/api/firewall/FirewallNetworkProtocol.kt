/*
 * Maps firewall protocol numbers to localized names under two numberings, where only ALL differs
 * (256 now, 0 in the old one). Lookups by number search all constants in the chosen numbering.
 */
package com.telteno.fspms.api.firewall

import com.telteno.common.util.ResourceUtils
import java.util.Optional

enum class FirewallNetworkProtocol(val id: Int, private val oldId: Int, private val nameKey: String) {
    ALL(256, 0,"allProtocols"),
    TCP(6, "tcp"),
    UDP(17, "udp"),
    ICMP(1, "icmp"),
    ICMPv6(58, "icmpv6");

    /**
     * Protocols without a separate old number reuse id as oldId.
     */
    constructor(id: Int, nameKey: String) : this(id, id, nameKey)

    /**
     * Example: TCP gives the localized "tcp" text plus " (6)"; ALL with old=true ends in " (0)".
     */
    fun getProtocolName(old : Boolean) = ResourceUtils.getResourceString(nameKey) + " (" + (if (old) oldId else id) + ")"

    companion object {
        private val icmpProtocols = arrayOf(ICMP.id, ICMPv6.id)
        @JvmStatic
        fun getProtocolNameById(id: Int, old : Boolean) : Optional<String> =
                Optional.ofNullable(values().find { if (old) it.oldId == id else it.id == id }).map { it.getProtocolName(old) }
        @JvmStatic
        fun isIcmp(protocolNumber : Int) : Boolean = icmpProtocols.contains(protocolNumber)
    }
}
