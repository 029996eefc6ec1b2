/*
 * Decides whether a host's effective table setting holds at least one row whose chosen columns
 * carry the required values. Per-node overrides come from the table-row overrides of this
 * setting's leaf, and the default is an empty collection, so a host with no override on its path
 * never counts as using the feature.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class OverriddenTableRowsResolver extends PolicyValueResolver<Collection<List<String>>> {

    /**
     * Maps a column index within a row to the exact value that column must hold; a row matches
     * only when every entry agrees.
     */
    private final Map<Integer, String> columnToEnabledValueMap;

    public OverriddenTableRowsResolver(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier, String settingOid, Map<Integer, String> columnToEnabledValueMap) {
        super(mibsSupplier, treeRepository, settingOid);
        this.columnToEnabledValueMap = columnToEnabledValueMap;
    }

    @Override
    protected Collection<List<String>> initDefaultValue() {
        return Collections.emptyList();
    }

    @Override
    protected Map<Long, Collection<List<String>>> getOverrides(Map<String, OverriddenLeafSettings> overriddenPolicies) {
        // A setting absent from overriddenPolicies yields no overrides. Otherwise each node id
        // keeps only the row lists of its inner map, and that map's keys are dropped.
        OverriddenLeafSettings leafSettings = overriddenPolicies.get(settingOid);
        return leafSettings == null
                ? Collections.emptyMap()
                : leafSettings.getTableRowOverrides().entrySet().stream().collect(Collectors.toMap(
                        Map.Entry::getKey,
                        longMapEntry -> longMapEntry.getValue().values()
                ));
    }

    @Override
    protected boolean isUsed(Collection<List<String>> effectivePolicy) {
        // For example, the map {0: "1", 2: "on"} matches row ["1", "x", "on"] but not ["1", "on",
        // "x"]; an empty map makes every row match.
        return effectivePolicy.stream().anyMatch(columns ->
                columnToEnabledValueMap.entrySet().stream().allMatch(entry ->
                        entry.getValue().equals(columns.get(entry.getKey()))
                )
        );
    }
}
