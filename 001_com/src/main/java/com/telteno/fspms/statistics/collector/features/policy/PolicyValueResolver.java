/*
 * Resolves a setting's effective value for a host by inheritance along the node tree, then asks a
 * subclass whether that value means the feature is used. initNodePathToValueMap turns per-node-id
 * overrides into a path-sorted map through the tree repository. It must run before isFeatureUsed,
 * and each call replaces the previous map. A host takes the value of its deepest overridden
 * ancestor path, or otherwise the default built once in the constructor.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class PolicyValueResolver<V> {

    protected final Supplier<Mibs> mibsSupplier;
    private final TreeRepository treeRepository;

    protected final String settingOid;

    private V defaultValue;
    private SortedMap<String, V> nodePathToValueMap;

    protected PolicyValueResolver(Supplier<Mibs> mibsSupplier, TreeRepository treeRepository, String settingOid) {
        this.treeRepository = Objects.requireNonNull(treeRepository);
        this.mibsSupplier = Objects.requireNonNull(mibsSupplier);
        this.settingOid = Objects.requireNonNull(settingOid);
        // Runs only after the three fields above are assigned, because SettingValueResolver's
        // default reads mibsSupplier and settingOid; fields declared in subclasses are still unset
        // at this point.
        defaultValue = initDefaultValue();
    }

    protected abstract V initDefaultValue();

    public SortedMap<String, V> initNodePathToValueMap(Map<String, OverriddenLeafSettings> overriddenPolicies) {
        Map<Long, V> overrides = getOverrides(overriddenPolicies);
        Map<Long, String> nodePathsOverridden = treeRepository.getNodePaths(overrides.keySet(), true);
        // A new TreeMap keeps paths in sorted order, which getEffectivePolicy relies on to find
        // the nearest ancestor.
        nodePathToValueMap = new TreeMap<>();
        overrides.keySet().forEach(id -> nodePathToValueMap.put(nodePathsOverridden.get(id), overrides.get(id)));
        return nodePathToValueMap;
    }

    protected abstract Map<Long, V> getOverrides(Map<String, OverriddenLeafSettings> overriddenPolicies);

    public boolean isFeatureUsed(String hostNodePath) {
        return isUsed(getEffectivePolicy(hostNodePath));
    }

    private V getEffectivePolicy(String hostNodePath) {
        // Fails fast when initNodePathToValueMap has not yet been called.
        Objects.requireNonNull(nodePathToValueMap);
        List<String> listInheritedPaths = nodePathToValueMap.keySet().stream()
                .filter(hostNodePath::startsWith)
                .collect(Collectors.toList());
        if (listInheritedPaths.isEmpty()) {
            return defaultValue;
        }
        // Of two keys that both prefix the host path, the shorter one prefixes the longer and so
        // sorts first, which makes the last match the longest. For host "/a/b/c" with keys "/a"
        // and "/a/b", the value of "/a/b" is used.
        return nodePathToValueMap.get(listInheritedPaths.get(listInheritedPaths.size() - 1));
    }

    protected abstract boolean isUsed(V effectivePolicy);

    @VisibleForTesting
    void setDefaultValue(V defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getSettingOid() {
        return settingOid;
    }
}
