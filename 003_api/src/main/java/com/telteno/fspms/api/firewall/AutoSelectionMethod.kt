/*
 * Lists the ways an auto-selection rule can match, each constant carrying a lowercase string id
 * that serves as its DisplayableEntity id.
 */
package com.telteno.fspms.api.firewall

import com.telteno.common.lang.DisplayableEntity

enum class AutoSelectionMethod (override val id : String) : DisplayableEntity {
    /**
     * Used by AutoSelectionRule as the default for both of its methods.
     */
    NEVER("never"),
    ALWAYS("always"),
    DNS_SERVER_IP_ADDRESS("dns_server_ip_address"),
    DHCP_SERVER_IP_ADDRESS("dhcp_server_ip_address"),
    DEFAULT_GATEWAY_IP_ADDRESS("default_gateway_ip_address"),
    MY_NETWORK("my_network"),
    DIALUP("dialup"),
    WINS_IP_ADDRESS("wins_ip_address")
}
