/*
 * Describes one alert-filtering rule, where each of source, type, action and description is
 * optional and a null one matches anything. From these it builds a read-only condition map, a
 * display name and table column strings. When enabled, it writes the concrete alert types it
 * matches as JSON strings. withoutCondition returns a copy with one criterion cleared.
 */
package com.telteno.fspms.api.hostmessage

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonSerializable
import com.telteno.common.util.ResourceUtils
import com.telteno.common.util.ResourceUtils.getResourceString
import com.telteno.fspms.api.hostmessage.AlertFilteringCondition.ACTION
import com.telteno.fspms.api.hostmessage.AlertFilteringCondition.ALERT
import com.telteno.fspms.api.hostmessage.AlertFilteringCondition.SOURCE
import com.telteno.fspms.api.hostmessage.AlertFilteringCondition.TYPE
import com.telteno.fspms.api.hostmessage.AlertSource.ON_DEMAND_SCANNER
import com.telteno.fspms.api.hostmessage.alerts.AlertDataMetaInfo
import com.telteno.fspms.api.hostmessage.alerts.action
import com.telteno.fspms.api.hostmessage.alerts.eventId
import com.telteno.fspms.api.hostmessage.alerts.source
import com.telteno.fspms.api.policy.CosmosTableItem
import com.telteno.fspms.api.search.SearchField

@JsonIgnoreProperties(ignoreUnknown = true)
data class AlertFilteringRule(
        val enabled: Boolean,
        val alertSource: AlertSource?,
        val alertType: String?,
        val alertAction: AlertAction?,
        val alertDescription: String?
) : CosmosTableItem(), JsonSerializable {
    /**
     * Holds only the non-null criteria and is built once at construction. JsonIgnore on the getter
     * keeps it out of Jackson output, and toMap gives a read-only copy.
     */
    @get:JsonIgnore
    val conditions = mutableMapOf<AlertFilteringCondition, Any>()
                .apply {
                    alertSource?.let { this[SOURCE] = it }
                    alertType?.let { this[TYPE] = it }
                    alertAction?.let { this[ACTION] = it }
                    alertDescription?.let { this[ALERT] = it }
                }.toMap()

    /**
     * If a description is set, its resource text is used, falling back to the key. Otherwise the
     * "name" resource is filled with source, type and action, and each null one becomes its "all"
     * placeholder.
     */
    override val name: String get() = alertDescription?.let {
        ResourceUtils.getResourceStringOrKey(HostMessageDescriptionResolver::class.java, "$it.description")
    } ?: getResourceString("name", alertSource?.displayName ?: ALL_SOURCES,
            alertType?.let { ResourceUtils.getResourceStringOrDefault(SearchField::class.java, alertType, ALL_TYPES) } ?: ALL_TYPES,
            alertAction?.displayName ?: ALL_ACTIONS)

    /**
     * Columns are enabled, source, type, action and alert. Missing source, type and action are
     * derived from the description when one is set. The alert column names a single type only when
     * exactly one type matches; otherwise it shows ALL_ALERTS.
     */
    override val columnVisualRepresentations = listOf(enabled.toString(),
                (alertSource ?: alertDescription?.source)?.displayName ?: ALL_SOURCES,
                (alertType ?: alertDescription?.eventId)?.let { ResourceUtils.getResourceStringOrKey(SearchField::class.java, it) } ?: ALL_TYPES,
                (alertAction ?: alertDescription?.action)?.displayName ?: ALL_ACTIONS,
                (alertDescription ?: computeAlertTypes().let { if (it.size == 1) it[0] else null })?.let {
                    ResourceUtils.getResourceStringOrKey(HostMessageDescriptionResolver::class.java, "$it.description")
                } ?: ALL_ALERTS)

    /**
     * A disabled rule writes nothing.
     */
    override fun writeJson(json: JsonGenerator) {
        if (enabled) {
            computeAlertTypes().forEach { json.writeString(it) }
        }
    }

    /**
     * A set description alone is the result, and the other criteria are ignored. Otherwise every
     * filterable type must match each non-null criterion; for example, source FIREWALL with the
     * rest null yields all filterable FIREWALL types.
     */
    fun computeAlertTypes() = listOfNotNull(alertDescription)
            .ifEmpty {
                ALERT_TYPES_FOR_FILTERING
                        .filter { alertSource == null || it.source == alertSource }
                        .filter { alertType == null || it.eventId == alertType }
                        .filter { alertAction == null || it.action == alertAction }
            }

    /**
     * The when is an exhaustive expression, so a new AlertFilteringCondition constant will not
     * compile until it gets a branch here.
     */
    fun withoutCondition(condition: AlertFilteringCondition): AlertFilteringRule {
        return when (condition) {
            SOURCE -> this.copy(alertSource = null)
            TYPE -> this.copy(alertType = null)
            ACTION -> this.copy(alertAction = null)
            ALERT -> this.copy(alertDescription = null)
        }
    }

    companion object {
        /**
         * These placeholder labels are resolved once, when the companion object is initialized.
         */
        private val ALL_SOURCES = getResourceString("allSources")
        private val ALL_ALERTS = getResourceString("allAlerts")
        private val ALL_ACTIONS = getResourceString("allActions")
        private val ALL_TYPES = getResourceString("allTypes")
        val ALERT_TYPES_FOR_FILTERING = AlertDataMetaInfo.ALERT_TYPES.keys
                .filterNot { it.source == ON_DEMAND_SCANNER } // on-demand scanner alerts are not offered for filtering

    }
}
