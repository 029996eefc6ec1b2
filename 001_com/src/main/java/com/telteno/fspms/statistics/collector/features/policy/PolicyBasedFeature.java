/*
 * Counts the hosts on which a feature is in use, and a host counts only if every resolver reports
 * use for its node path. Callers load overrides with initResolvers, call checkNodePath once per
 * host, then read getUsingHostsCount; resetHostCount clears the tally for another pass. Calling
 * checkNodePath before initResolvers fails, because each resolver rejects a missing path map.
 */
package com.telteno.fspms.statistics.collector.features.policy;

import com.telteno.common.db.tree.TreeRepository;
import com.telteno.fspms.api.mib.Mibs;
import com.telteno.fspms.api.policy.OverriddenLeafSettings;
import com.telteno.fspms.statistics.collector.features.ClientFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class PolicyBasedFeature extends ClientFeature {

    private final List<PolicyValueResolver> valueResolvers;
    private int usingHostsCount = 0;

    public PolicyBasedFeature(TreeRepository treeRepository, Supplier<Mibs> mibsSupplier, String enablingValue, String settingOid) {
        // Shortcut for a feature driven by one setting, which is in use when its effective value
        // equals enablingValue.
        this(new SettingEnabledValueResolver(treeRepository, mibsSupplier, settingOid, enablingValue));
    }

    public PolicyBasedFeature(PolicyValueResolver... valueResolvers) {
        this.valueResolvers = new ArrayList<>(Arrays.asList(valueResolvers));
    }

    @Override
    public int getUsingHostsCount() {
        return usingHostsCount;
    }

    public void checkNodePath(String nodePath) {
        // With no resolvers, allMatch is true, so every checked host counts; a host checked twice
        // counts twice.
        usingHostsCount += valueResolvers.stream().allMatch(policyValueResolver -> policyValueResolver.isFeatureUsed(nodePath)) ? 1 : 0;
    }

    public List<String> getSettingOids() {
        return valueResolvers.stream().map(PolicyValueResolver::getSettingOid).collect(Collectors.toList());
    }

    public void resetHostCount() {
        usingHostsCount = 0;
    }

    public void initResolvers(Map<String, OverriddenLeafSettings> overriddenPolicies) {
        valueResolvers.forEach(resolver -> resolver.initNodePathToValueMap(overriddenPolicies));
    }
}
