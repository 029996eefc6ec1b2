/*
 * Describes a firewall service as a protocol number plus initiator and responder port strings,
 * shown as a table row.
 */
package com.telteno.fspms.api.firewall

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.policy.CosmosTableItem

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class NetworkService(
    override val name: String,
    val protocol: Int,
    val initiatorPorts: String = ANY_PORT,
    val responderPorts: String = ANY_PORT
): CosmosTableItem(), Serializable
{

    // The protocol cell falls back to the number when no name is found, so 99 with no name gives
    // "99"; the fifth cell is always null.
    override val columnVisualRepresentations: List<String?> get() {
        return mutableListOf(
            name,
            FirewallNetworkProtocol.getProtocolNameById(
                protocol,
                false
            ).orElse(protocol.toString()),
            initiatorPorts,
            responderPorts,
            null
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NetworkService

        // Only id counts here, so name, protocol and ports are ignored, and hashCode matches this.
        if(this.id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
