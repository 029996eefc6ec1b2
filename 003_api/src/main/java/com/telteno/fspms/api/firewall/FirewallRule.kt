/*
 * Models a firewall rule as a policy table row. The primary constructor holds the settings, while
 * the inherited id is set only by the id constructor or after copying in negateEnabled.
 * columnVisualRepresentations and COLUMN_NAMES line up by position for display, and equals and
 * hashCode use the id alone.
 */
package com.telteno.fspms.api.firewall

import com.telteno.common.util.ResourceUtils
import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.policy.CosmosTableItem
import java.io.Serializable
import java.util.Collections
import kotlin.jvm.JvmField

/**
 * Firewall rule shown as a policy table row. Two rules are equal when their ids are equal.
 */
data class FirewallRule(
    val enabled: Boolean,
    override val name: String,
    val action: Action,
    val sendAlerts: Boolean = false,
    val localAddresses: String = "",
    val remoteAddresses: String = "",
    val services: String,
    val windowsServiceName: String = "",
    val applicationPath: String = "",
    val applicationPackage: String = "",
    val interfaceTypes: List<String> = Collections.emptyList(),
    val networkTypes: List<String> = Collections.emptyList()
) : CosmosTableItem(), Serializable {

    /**
     * Since id is not a primary-constructor property, it is assigned after delegation, so it is
     * left out of the generated copy and component functions.
     */
    constructor (
        enabled: Boolean,
        name: String,
        action: Action,
        sendAlerts: Boolean = false,
        localAddresses: String = "",
        remoteAddresses: String = "",
        services: String,
        windowsServiceName: String = "",
        applicationPath: String = "",
        applicationPackage: String = "",
        interfaceTypes: List<String> = Collections.emptyList(),
        networkTypes: List<String> = Collections.emptyList(),
        id: String
    ) : this(
        enabled,
        name,
        action,
        sendAlerts,
        localAddresses,
        remoteAddresses,
        services,
        windowsServiceName,
        applicationPath,
        applicationPackage,
        interfaceTypes,
        networkTypes
    ) {
        this.id = id
    }

    companion object {
        @JvmField
        val COLUMN_NAMES = listOf(
            getResourceString("enabled"),
            getResourceString("name"),
            getResourceString("type"),
            getResourceString("services"),
            getResourceString("remoteHosts"),
            getResourceString("interfaceTypes"),
            getResourceString("networkTypes")
        )
    }

    /**
     * Gives a disabled BLOCK rule with empty name and services, without setting an id.
     */
    constructor() : this(false, "", Action.BLOCK, false, services = "")

    /**
     * One value per COLUMN_NAMES entry, in the same order; the type column shows the action's
     * displayName and the remoteHosts column shows remoteAddresses.
     */
    override val columnVisualRepresentations: List<String> get() = listOf(
        this.enabled.toString(),
        this.name,
        this.action.displayName,
        this.services,
        this.remoteAddresses,
        this.getInterfaceTypeString(),
        this.getNetworkTypeString()
    )

    /**
     * Settings are ignored, so a rule and its toggled copy from negateEnabled count as one entry
     * in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FirewallRule

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * An empty list, or one holding INTERFACE_TYPE_ALL, shows just the localized All text;
     * otherwise each key is localized, so [Lan, Wireless] becomes the two resource texts joined by
     * a comma and a space.
     */
    fun getInterfaceTypeString(): String = when {
        this.interfaceTypes.contains(INTERFACE_TYPE_ALL) || this.interfaceTypes.isEmpty() -> getResourceString(
            INTERFACE_TYPE_ALL
        )
        else -> this.interfaceTypes.joinToString(", ", transform = { ResourceUtils.getResourceString(it) })
    }

    /**
     * Same rule as the interface list, but keyed on the lowercase NETWORK_TYPE_ALL.
     */
    fun getNetworkTypeString(): String = when {
        this.networkTypes.contains(NETWORK_TYPE_ALL) || this.networkTypes.isEmpty() -> getResourceString(
            NETWORK_TYPE_ALL
        )
        else -> this.networkTypes.joinToString(", ", transform = { ResourceUtils.getResourceString(it) })
    }

    /**
     * Produces "column: value" pairs joined by commas; a value list longer than COLUMN_NAMES would
     * throw here.
     */
    fun getVisualRepresentation(): String {
        // Pair each value with the column at the same position
        return this.columnVisualRepresentations.withIndex().joinToString(
            separator = ", ",
            transform = { "${COLUMN_NAMES[it.index]}: ${it.value}" }
        )
    }

    /**
     * Returns a toggled copy; copy goes through the primary constructor, so the id is set on the
     * copy afterwards.
     */
    fun negateEnabled() = this.copy(enabled = !this.enabled).also { it.id = this.id }
}
