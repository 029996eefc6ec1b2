/*
 * Models an application-control profile: a name, a default action and an ordered list of rules.
 * Each editing method returns a modified copy and leaves the receiver unchanged. JSON reading maps
 * default_action and ignores unknown keys. The profile counts as applicable to every oid.
 */
package com.telteno.fspms.api.appcontrol

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.telteno.fspms.api.policy.profiles.Profile
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class AppControlProfile(
    override val name: String,
    val description: String,
    @JsonProperty(value = "default_action") val defaultAction: RuleAction,
    val rules: List<AppControlRule>
) : Profile<AppControlProfile>(), Serializable {

    override fun isApplicableFor(oid: String) = true

    override val columnVisualRepresentations get() = mutableListOf(
        name,
        defaultAction.displayName,
        displayRules()
    )

    /**
     * The rules are copied one by one, so the clone holds new rule objects.
     */
    override fun cloneProfile(cloneName: String) = copy(
        name = cloneName,
        rules = rules.map { it.copy() }
    )
    
    /**
     * Negates every rule whose id matches; if none match, the copy is unchanged.
     */
    fun negateRule(ruleId: String) = copy(
        rules = rules.map { rule ->
            if (rule.id == ruleId) rule.negateEnabled() else rule
        }
    )

    /**
     * Both indexes must be in range, or an IndexOutOfBoundsException is thrown; equal indexes
     * leave the order unchanged.
     */
    fun swapRules(rule1: Int, rule2: Int): AppControlProfile {
        val newRules = rules.toMutableList()
        newRules[rule1] = rules[rule2]
        newRules[rule2] = rules[rule1]
        return copy(rules = newRules)
    }

    fun replaceRule(oldRule: AppControlRule, newRule: AppControlRule): AppControlProfile {
        // Finds the first rule that is equal to oldRule; if there is none, the index is -1 and the
        // assignment below throws.
        val index = rules.indexOf(oldRule)
        val newRules = rules.toMutableList()
        newRules[index] = newRule
        return copy(rules = newRules)
    }

    fun addRule(rule: AppControlRule) = copy(rules = rules + rule)

    fun withNewDefaultAction(newAction: RuleAction) = copy(defaultAction = newAction)

    /**
     * Removes every occurrence of each listed rule.
     */
    fun withoutRules(removedRules: List<AppControlRule>) = copy(rules = rules - removedRules)
    
    override fun withName(name: String) = copy(name = name)

    /**
     * For example, rules shown as "a" and "b" become "a;\nb".
     */
    private fun displayRules() = rules.joinToString(separator = ";\n") {
        it.getVisualRepresentation()
    }
}
