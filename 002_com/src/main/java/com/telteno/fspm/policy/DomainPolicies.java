package com.telteno.fspm.policy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The policies set for a domain and its ancestors: leaf values, final flags and table rows by OID,
 * each with the OIDs (or row index values) whose setting comes from an ancestor.
 */
public final class DomainPolicies {

    private final boolean rootDomain;
    private final boolean distributed;
    /**
     * Starts empty so lookups return null, rather than failing, when a with-method was never
     * called.
     */
    private Map<String, String> leafSettings = Collections.emptyMap();
    private Map<String, Boolean> finalSettings = Collections.emptyMap();
    private Map<String, Map<List<String>, List<String>>> tableRows = Collections.emptyMap();
    private Map<String, Set<List<String>>> inheritedTableRows = Collections.emptyMap();

    /**
     * @param distributed whether the policies are the distributed ones rather than ones with
     *                    pending changes of the user
     */
    public DomainPolicies(boolean rootDomain, boolean distributed) {
        this.rootDomain = rootDomain;
        this.distributed = distributed;
    }

    /**
     * The effective value does not depend on where it was set, so only the table rows keep their
     * inherited marks; the inherited leaf and final sets are not needed.
     */
    public DomainPolicies withLeafSettings(Map<String, String> leafSettings, Set<String> inheritedLeafSettings) {
        // The given map is kept as is, not copied. Later changes by the caller show through.
        this.leafSettings = leafSettings;
        return this;
    }

    public DomainPolicies withFinalSettings(Map<String, Boolean> finalSettings, Set<String> inheritedFinalSettings) {
        this.finalSettings = finalSettings;
        return this;
    }

    public DomainPolicies withTableSettings(Map<String, Map<List<String>, List<String>>> tableRows,
                                            Map<String, Set<List<String>>> inheritedTableRows) {
        this.tableRows = tableRows;
        this.inheritedTableRows = inheritedTableRows;
        return this;
    }

    public boolean isRootDomain() {
        return rootDomain;
    }

    public boolean isDistributed() {
        return distributed;
    }

    /**
     * The value set on the domain path, or null.
     */
    public String getLeafSetting(String oid) {
        return leafSettings.get(oid);
    }

    /**
     * The final flag set on the domain path, or null.
     */
    public Boolean getFinal(String oid) {
        return finalSettings.get(oid);
    }

    /**
     * Index values to non-index values of the rows set on the domain path, or null.
     */
    public Map<List<String>, List<String>> getTableRows(String oid) {
        return tableRows.get(oid);
    }

    /**
     * The rows set on the domain itself, or null when it sets none.
     */
    public Map<List<String>, List<String>> getDomainTableRows(String oid) {
        // These rows include inherited ones, whose keys are removed below.
        Map<List<String>, List<String>> rows = tableRows.get(oid);
        if (rows == null) {
            return null;
        }
        // Without inherited marks for this table, every row counts as the domain's own.
        Set<List<String>> inherited = inheritedTableRows.getOrDefault(oid, Collections.emptySet());
        // Copied so that removing the inherited keys leaves the stored map untouched.
        Map<List<String>, List<String>> domainRows = new HashMap<>(rows);
        domainRows.keySet().removeAll(inherited);
        // Null rather than empty, as for a table with no rows at all. For example, rows [1] and
        // [2] with [1] inherited give only [2].
        return domainRows.isEmpty() ? null : domainRows;
    }
}
