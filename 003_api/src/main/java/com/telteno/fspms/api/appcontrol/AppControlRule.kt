/*
 * Models an application-control rule as a table row. columnVisualRepresentations turns the fields
 * into display strings that line up by position with COLUMN_NAMES, and getVisualRepresentation
 * pairs each header with its cell. Equality and hashing use only the id inherited from
 * CosmosTableItem, so two rules with the same id are equal even when their contents differ.
 */
package com.telteno.fspms.api.appcontrol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class AppControlRule(val enabled: Boolean, override val name: String, val description: String,
                          val events: List<RuleEvent>, val action: RuleAction, val conditions: List<RuleCondition>) :
        CosmosTableItem(), Serializable {
    constructor(enabled: Boolean, name: String, description: String, events: List<RuleEvent>, action: RuleAction,
                conditions: List<RuleCondition>, id: String) : this(enabled, name, description, events, action,
            conditions) {
        this.id = id
    }

    companion object {
        @JvmField
        val COLUMN_NAMES: List<String?> = listOf(ResourceUtils.getResourceString("enabled"),
                ResourceUtils.getResourceString("name"),
                ResourceUtils.getResourceString("action"),
                ResourceUtils.getResourceString("event"),
                ResourceUtils.getResourceString("conditions"),
                ResourceUtils.getResourceString("description"),
                ResourceUtils.getResourceString("triggerCounter"))
    }

    /**
     * This list has six cells, while COLUMN_NAMES has seven headers, so getVisualRepresentation,
     * which walks these values, never prints the triggerCounter header.
     */
    override val columnVisualRepresentations: List<String?> get() {
        return listOf(enabled.toString(),
                name,
                action.displayName,
                events.toFriendlyRuleEvent().displayName,
                getConditionDescription(),
                description)
    }

    private fun getConditionDescription(): String {
        // Each condition's property id gets the "property." prefix as its resource key, so
        // TARGET_PATH looks up "property.target_path". With no conditions the result is an empty
        // string.
        return conditions.map { it.property }.map { it.id }.joinToString(", ") {
            ResourceUtils.getResourceString("property.$it")
        }
    }

    fun getVisualRepresentation() = columnVisualRepresentations.withIndex().joinToString(", ") {
        "${COLUMN_NAMES[it.index]}: ${it.value}"
    }

    // copy() goes through the primary constructor, so the id has to be carried over
    fun negateEnabled() = copy(enabled = !enabled).also { it.id = id }

    override fun hashCode() = id.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        return id == (other as AppControlRule).id
    }
}
