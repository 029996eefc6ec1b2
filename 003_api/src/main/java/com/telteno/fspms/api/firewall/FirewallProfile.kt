/*
 * Models a firewall profile as immutable data: default actions for unknown traffic, a few flags
 * and a list of rules. Every update method returns a new instance built with copy, so callers must
 * keep the returned value. The Profile base uses the column strings and the clone behaviour
 * supplied here.
 */
package com.telteno.fspms.api.firewall

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.fspms.api.policy.profiles.Profile
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class FirewallProfile(
    override val name: String,
    val blockAllInboundConnections: Boolean = false,
    val allowUnicastResponsesToMulticast: Boolean = true,
    val disableOtherRules: Boolean = false,
    val unknownInboundConnectionsRule: Action = Action.BLOCK,
    val unknownOutboundConnectionsRule: Action = Action.BLOCK,
    val notifyUserWhenBlockingApplication: Boolean = true,
    val rules: List<FirewallRule>
) : Profile<FirewallProfile>(), Serializable {

    /**
     * The id comes from the Profile base; for example, id "7" and name "Office" give "7 (Office)".
     */
    val cosmosId: String
        get() = "$id ($name)"

    /**
     * Applies to every oid, whatever its value.
     */
    override fun isApplicableFor(oid: String): Boolean = true

    /**
     * Builds a new list on each access, with seven columns; allowUnicastResponsesToMulticast is
     * not shown.
     */
    override val columnVisualRepresentations: List<String> get() = mutableListOf(
        name,
        notifyUserWhenBlockingApplication.toString(),
        disableOtherRules.toString(),
        blockAllInboundConnections.toString(),
        unknownInboundConnectionsRule.displayName,
        unknownOutboundConnectionsRule.displayName,
        displayRules()
    )

    /**
     * Each rule goes through copy, while withName keeps the same list.
     */
    override fun cloneProfile(cloneName: String): FirewallProfile = copy(
        name = cloneName,
        rules = rules.map { rule -> rule.copy() }
    )

    override fun withName(name: String): FirewallProfile = copy(name = name)

    fun updateProfile(
        blockAllInboundConnections: Boolean,
        unknownInboundConnectionsRule: Action,
        unknownOutboundConnectionsRule: Action,
        notifyUserWhenBlockingApplication: Boolean,
        disableOtherRules: Boolean,
        allowUnicastResponsesToMulticast: Boolean
    ): FirewallProfile = copy(
        blockAllInboundConnections = blockAllInboundConnections,
        allowUnicastResponsesToMulticast = allowUnicastResponsesToMulticast,
        disableOtherRules = disableOtherRules,
        unknownInboundConnectionsRule = unknownInboundConnectionsRule,
        unknownOutboundConnectionsRule = unknownOutboundConnectionsRule,
        notifyUserWhenBlockingApplication = notifyUserWhenBlockingApplication
    )

    /**
     * Replaces every rule whose id matches; if none matches, the rules are unchanged but a new
     * profile is still returned.
     */
    fun updateRule(ruleId: String, updatedRule: FirewallRule): FirewallProfile = copy(
        rules = rules.map { rule ->
            if (rule.id == ruleId)
                updatedRule
            else
                rule
        }
    )

    /**
     * Removes all equal occurrences; rules that are not present are ignored.
     */
    fun withoutRules(removedRules: List<FirewallRule>): FirewallProfile = copy(
        rules = rules - removedRules
    )

    /**
     * Appends at the end without checking for duplicates.
     */
    fun withNewRule(newRule: FirewallRule) = copy(rules = rules + newRule)

    private fun displayRules(): String {
        // An empty rule list gives an empty string.
        return rules.joinToString(";\n") { rule -> rule.getVisualRepresentation() }
    }
}
