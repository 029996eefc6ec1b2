package com.telteno.fspms.api.policy;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * EffectivePolicies relates to {@link com.telteno.fspms.api.policy.DomainPolicies}:
 * DomainPolicies  - is value provider for some query
 * EffectivePolicies - is something that works with values and query metadata.
 *
 * This is standard holder of the policies, useful for both mib and user interface based conversions.
 * Note: it has nothing to do with rows columns - just business logic for mib / ui conversion
 */
public class EffectivePolicies {
    /**
     * Joins domain policies with caches of default rows and choice sources keyed by node and MIB
     * version.
     */
    private final DomainPolicies domainPolicies;
    /**
     * The caches are transient and are passed in, so callers that give the same maps share cached
     * results across instances.
     */
    private final transient Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache;
    private final transient Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache;

    public static EffectivePolicies emptyEffectivePolicies() {
        return effectivePolicies(DomainPolicies.EMPTY_DOMAIN_POLICIES);
    }

    /**
     * Returns EffectivePolicies from the given domain policies
    *
     * @param domainPolicies policy to wrap to effective policy implementation
     * @return EffectivePolicies from the given domain policies
     */
    public static EffectivePolicies effectivePolicies(DomainPolicies domainPolicies) {
        // The caches are concurrent because the default-row lookup uses computeIfAbsent and may
        // run on several threads.
        return new EffectivePolicies(domainPolicies, new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    /**
     * Returns EffectivePolicies from the given domain policies and default/choice sources cache
    *
     * @param domainPolicies policy to wrap to effective policy implementation
     * @return EffectivePolicies from the given domain policies
     */
    public static EffectivePolicies effectivePolicies(DomainPolicies domainPolicies, Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {
        return new EffectivePolicies(domainPolicies, defaultRowCache, choiceSourceCache);
    }

    /**
     * Builds EffectivePolicies from a plain map providing oid/values
     *
     * @param oidToValue setting values keyed by oid
     * @return EffectivePolicies holding the given setting values
     */
    public static EffectivePolicies effectivePoliciesForStatus(Map<String, String> oidToValue) {
        // Every value is wrapped as a plain policy item; a null value makes Collectors.toMap
        // throw.
        return effectivePolicies(DomainPolicies.domainPolicies()
                .settings(oidToValue.entrySet()
                        .stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> PolicyItem.Builder.policyItem(entry.getValue()).build())))
                .build());
    }

    /**
     *
     * @param delegate domain policies to be represented.
     */
    public EffectivePolicies(DomainPolicies delegate, Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache, Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {
        this.domainPolicies = Objects.requireNonNull(delegate);
        // The caches are not checked for null, yet the default-row lookup writes to them, so
        // callers must pass real maps.
        this.defaultRowCache = defaultRowCache;
        this.choiceSourceCache = choiceSourceCache;
    }

    public DomainPolicies getDomainPolicies() {
        return domainPolicies;
    }

    public PolicyItem<SettingNote> getSettingNote(String oid) {
        return domainPolicies.getSettingNote(oid);
    }

    public Map<TableNodeAtVersion, List<PolicyTableRow>> getDefaultRowCache() {
        return defaultRowCache;
    }

    public Map<SettingNodeAtVersion, ChoiceSource> getChoiceSourceCache() {
        return choiceSourceCache;
    }
}
