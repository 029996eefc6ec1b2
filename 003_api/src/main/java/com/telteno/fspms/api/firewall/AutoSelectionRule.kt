/*
 * Models one auto-selection table row: enabled flag, priority, firewall profile id, up to two
 * match methods with arguments, and comments. The rule is immutable; the with* methods return
 * changed copies, and columnVisualRepresentations gives the row's display texts in column order.
 * Equality and hashing use only the inherited id, not the data fields.
 */
package com.telteno.fspms.api.firewall

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.api.policy.CosmosTableItem

/**
 * Unknown JSON properties are skipped when reading, so extra stored fields don't fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AutoSelectionRule (
        val enabled: Boolean = true,
        val priority: Int,
        val profileId: String, // Its column position must match PROFILE_INDEX.
        val firstMethod: AutoSelectionMethod = AutoSelectionMethod.NEVER,
        val firstArgument: String = "",
        val secondMethod: AutoSelectionMethod = AutoSelectionMethod.NEVER,
        val secondArgument: String = "",
        val comments: String = ""
) : CosmosTableItem() {

    /**
     * The row name is the priority as text, e.g. priority 3 gives "3".
     */
    override val name: String = priority.toString()

    companion object {
        // Builds an enabled rule for the profile with both methods NEVER and empty arguments and
        // comments.
        @JvmStatic
        fun createDefaultRule(profile: FirewallProfile, priority: Int) = AutoSelectionRule(
                priority = priority, profileId = profile.id)
        // Column order is enabled 0, priority 1, profile 2.
        const val PROFILE_INDEX = 2
    }

    override val columnVisualRepresentations: List<String> get() {
        // Enabled is shown through the resource key "enabled.true" or "enabled.false".
        val representations = listOf(
                ResourceUtils.getResourceString("enabled." + this.enabled),
                this.priority.toString(),
                profileId,
                firstMethod.displayName,
                firstArgument,
                secondMethod.displayName,
                secondArgument,
                comments)
        // Runs only when JVM assertions are on; it catches a reorder that moves profileId away
        // from PROFILE_INDEX.
        assert(representations[PROFILE_INDEX] == profileId)
        return representations
    }

    /**
     * Each with* method returns a new rule with one field changed and leaves the receiver as it
     * is.
     */
    fun withEnabled(value: Boolean) = copy(enabled= value)
    fun withPriority(value: Int) = copy(priority= value)
    fun withProfileId(value: String) = copy(profileId= value)
    fun withFirstMethod(value: AutoSelectionMethod) = copy(firstMethod= value)
    fun withFirstArgument(value: String) = copy(firstArgument= value)
    fun withSecondMethod(value: AutoSelectionMethod) = copy(secondMethod= value)
    fun withSecondArgument(value: String) = copy(secondArgument= value)
    fun withComments(value: String) = copy(comments= value)

    // Rules are identified by their table item id only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Needs the exact same class, so a subclass instance is never equal.
        if (javaClass != other?.javaClass) return false

        other as AutoSelectionRule

        if (id != other.id) return false

        return true
    }

    /**
     * Hashes the same id that equals compares, keeping the two consistent.
     */
    override fun hashCode(): Int = id.hashCode()
}
