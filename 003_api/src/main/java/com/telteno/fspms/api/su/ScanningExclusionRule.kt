package com.telteno.fspms.api.su

import com.telteno.fspms.api.policy.CosmosTableItem
import java.io.Serializable

data class ScanningExclusionRule(val rule: String, val enabled: Boolean = true) : CosmosTableItem(), Serializable {
    /**
     * The table name is the rule text itself.
     */
    override val name: String = rule

    override val columnVisualRepresentations: List<String> get() {
        return mutableListOf(enabled.toString(), rule)
    }

    /**
     * Returns a toggled copy with the same id; this instance is unchanged.
     */
    fun negateEnabled(): ScanningExclusionRule {
        return copy(enabled = !enabled).also { it.id = id }
    }
}
