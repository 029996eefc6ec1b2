package com.telteno.fspms.api.policy.changes

/**
 * Interface for discovering the changes in the entire policy.
 * Changed policies mapped by their OID.
 */
interface PolicyChangesDiscoverer {
    /**
     * Keys are policy OIDs; a setting missing from the map is unchanged, unlike one present whose
     * per-domain entry is null.
     */
    fun getChangedPolicies() : Map<String, SettingChanges>
}
