/*
 * Lists the products or components an alert can come from. Each constant's id is the resource key
 * for its display name, and an id with no resource text shows the UNKNOWN constant's label
 * instead.
 */
package com.telteno.fspms.api.hostmessage

import com.telteno.common.lang.DisplayableEntity
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.search.SearchField

enum class AlertSource(override val id: String) : DisplayableEntity {
    ON_ACCESS_SCANNER("on_access_scanner"),
    ON_DEMAND_SCANNER("on_demand_scanner"),
    PMP("pmp"),
    ON_DISINFECT("on_disinfect"),
    DEEP_GUARD("deep_guard"),
    NETWORK_INTERCEPTOR("network_interceptor"),
    WEB_TRAFFIC_SCANNING("web_traffic_scanning"),
    APPLICATION_CONTROL("application_control"),
    ACCESS_CONTROL("access_control"),
    OFFLOAD_SCANNING_AGENT("offload_scanning_agent"),
    SOFTWARE_UPDATER("software_updater"),
    DEVICE_CONTROL("device_control"),
    FIREWALL("firewall"),
    INTEGRITY_PROTECTION("integrity_protection"),
    FSAV_FOR_EXCHANGE("fsav_for_exchange"),
    FSAV_FOR_SHAREPOINT("fsav_for_sharepoint"),
    AMSI("amsi"),
    ONLINE_SAFETY("online_safety"),
    TAMPER_PROTECTION("tamper_protection"),
    CONNECTION_CONTROL("connection_control"),
    UNKNOWN("unknownProduct");

    /**
     * The fallback label is looked up on every call, even when the id's own text exists. Both
     * lookups use the SearchField resource bundle.
     */
    override fun getDisplayName(): String = ResourceUtils.getResourceStringOrDefault(SearchField::class.java, this.id, ResourceUtils.getResourceString(SearchField::class.java, UNKNOWN.id));
}
