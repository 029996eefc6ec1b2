/*
 * Collects host details into the status map: the WINS name, the DNS names and IP addresses of
 * interfaces that are up and not loopback, and the Active Directory distinguished name and,
 * optionally, its GUID. Every value goes through putIfPresent, so a null or blank value leaves its
 * key out.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.io.IOUtils
import com.telteno.common.net.ActiveDirectoryUtils
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import org.springframework.stereotype.Component

@Component
class HostInfo : StatusInfo {

    override fun gatherStatus(status: MutableMap<String, Any>) {
        putIfPresent(status, "platform.wins_address", IOUtils.getWinsName())

        val networkAddresses = networkAddresses()
        putIfPresent(status, "platform.dns_address", getDnsNames(networkAddresses))
        putIfPresent(status, "platform.ip_addresses", getIpAddresses(networkAddresses))

        ActiveDirectoryUtils.doWithCom { factory ->
            val adDn = ActiveDirectoryUtils.getActiveDirectoryDistinguishedName(factory)
            putIfPresent(status, "status.platform.ad_distinguished_name", adDn)

            // The GUID is added only when this system property parses as true; a missing property
            // parses as false.
            val property = System.getProperty("pmp.upstreamAdGuid")
            if (java.lang.Boolean.parseBoolean(property)) {
                putIfPresent(status, "status.platform.ad_guid", ActiveDirectoryUtils.getActiveDirectoryGuid(factory, adDn))
            }
        }
    }

    private fun putIfPresent(status: MutableMap<String, Any>, oid: String, value: String?) {
        if (value.isNullOrBlank()) {
            return
        }
        status[oid] = value
    }

    private fun networkAddresses(): List<InetAddress> {
        try {
            // A SocketException while listing interfaces yields an empty list, so the DNS entry
            // falls back to IOUtils.getHostName() and the IP entry is omitted.
            return NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { externalAndUp(it) }
                .flatMap { it.interfaceAddresses.asSequence() }
                .map { stripIpv6Scope(it.address) }
                .distinct()
                .toList()
        } catch (e: SocketException) {
            return emptyList()
        }
    }

    private fun stripIpv6Scope(address: InetAddress): InetAddress {
        return if (address is Inet6Address) {
            // Rebuilding the address from its host name and raw bytes leaves out the scope id, so
            // addresses that differ only by scope compare equal in distinct().
            Inet6Address.getByAddress(address.hostName, address.address)
        } else {
            address
        }
    }

    private fun externalAndUp(networkInterface: NetworkInterface): Boolean {
        return try {
            networkInterface.isUp && !networkInterface.isLoopback
        } catch (e: SocketException) {
            // An interface whose state cannot be read is treated as down.
            false
        }
    }

    private fun getDnsNames(addresses: List<InetAddress>): String {
        val name = addresses.flatMap(this::resolveHostName).distinct().joinToString(" ")
        return if (name.isBlank()) {
            IOUtils.getHostName()
        } else {
            name
        }
    }

    private fun resolveHostName(it: InetAddress): List<String> {
        val hostName = it.canonicalHostName
        // When reverse lookup fails, canonicalHostName returns the literal address, so that result
        // is skipped instead of being listed as a name.
        return if (hostName.equals(it.hostAddress, ignoreCase = true)) {
            emptyList()
        } else {
            listOf(hostName)
        }
    }

    private fun getIpAddresses(addresses: List<InetAddress>): String? {
        val ipAddresses = addresses.joinToString(" ") { it.hostAddress!! }
        return if (ipAddresses.isBlank()) {
            null
        } else {
            ipAddresses
        }
    }
}
