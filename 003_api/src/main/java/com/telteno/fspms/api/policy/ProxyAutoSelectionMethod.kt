/*
 * Lists proxy auto-selection methods, each pairing a display id with the MIB value "0" to "5"
 * stored for it.
 */
package com.telteno.fspms.api.policy

import com.telteno.common.lang.DisplayableEntity

enum class ProxyAutoSelectionMethod (
    override val id: String,
    val mibId: String
) : DisplayableEntity {
    ALWAYS(
        "always",
        "0"
    ),
    DNS_SERVER_IP_ADDRESS(
        "dns_server_ip_address",
        "1"
    ),
    DHCP_SERVER_IP_ADDRESS(
        "dhcp_server_ip_address",
        "2"
    ),
    GATEWAY_IP_ADDRESS(
        "gateway_ip_address",
        "3"
    ),
    MY_NETWORK(
        "my_network",
        "4"
    ),
    WINS_IP_ADDRESS(
        "wins_ip_address",
        "5"
    );

    companion object {
        /**
         * Scans every constant for a matching mibId, so "3" gives GATEWAY_IP_ADDRESS, while an
         * unknown value such as "9" throws IllegalArgumentException instead of returning null.
         */
        @JvmStatic
        fun resolveByMibId(mibId: String): ProxyAutoSelectionMethod =
            values().firstOrNull { it.mibId == mibId }
                ?: throw IllegalArgumentException("Cannot find constant with MIB id=\"$mibId\"")
    }
}
