/*
 * Decides whether a host belongs under a target domain by checking each stored domain-property and
 * custom-property pattern against the host's values. Patterns use * as a wildcard and match
 * case-insensitively, while IP properties are checked by IpAddressUtils instead. Each instance
 * also tracks a lifecycle state: an id above zero makes it LOADED, changing a setter value turns
 * LOADED into UPDATED, and willBeDeleted marks it DELETED. The static validators check user
 * patterns before they are stored.
 */
package com.telteno.fspms.api.domain.rule;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.net.DnsNameUtils;
import com.telteno.common.net.IpAddressUtils;
import com.telteno.common.net.WinsNameUtils;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A rule for matching a target domain by matching its properties with given patterns.
 *
 */
public final class ImportRule implements Serializable {

    private static final long serialVersionUID = 6883676619101142826L;

    /**
     * Zero marks a rule with no assigned id; setId only accepts values above it.
     */
    public static final int NEW_RULE_ID = 0;

    public static final int HIGHEST_PRIORITY_VALUE = 0;

    /**
     * Creates a default import rule: catch all, no property filters.
     *
     * @param domainId where the host will be made if matched by this rule.
     * @return the rule
     */
    public static ImportRule createDefaultRule(long domainId) {
        // The default rule has no property filters, so once a target is set it matches every host
        // while enabled.
        ImportRule rule = new ImportRule();
        rule.setTargetDomainId(domainId);
        return rule;
    }

    public enum ImportRuleState {
        LOADED_RULE, NEW_RULE, UPDATED_RULE, DELETED_RULE
    };

    private boolean enabled = true;
    private Long targetDomainId;
    /**
     * Defaults to 0, the same value as HIGHEST_PRIORITY_VALUE.
     */
    private int priority;
    private ImportRuleState ruleState;

    private final Map<String, String> domainProperties;
    private final Map<String, String> customProperties;

    private int ruleId;

    /**
     * Creates an import rule with default values.
     */
    public ImportRule() {
        this.ruleId = NEW_RULE_ID;
        targetDomainId = null;
        domainProperties = new HashMap<>();
        customProperties = new HashMap<>();
        ruleState = ImportRuleState.NEW_RULE;
    }

    /**
     * The copy gets NEW_RULE_ID and so starts in state NEW_RULE. Its property maps are fresh
     * HashMaps, so edits to either rule do not affect the other.
     */
    public ImportRule(ImportRule rule) {
        this(NEW_RULE_ID,
             rule.targetDomainId,
             rule.enabled,
             new HashMap<>(rule.getDomainPropertyMap()),
             new HashMap<>(rule.getCustomPropertyMap()),
             rule.priority);
    }

    /**
     * Creates an import rule with given values.
     * @param ruleId            id of the import rule, or NEW_RULE_ID if rule is new
     * @param domainId          id of the domain that the host should be inserted under
     *                          if all properties match
     */
    public ImportRule(int ruleId,
                      Long domainId,
                      boolean enabled,
                      Map<String, String> domainProperties,
                      Map<String, String> customProperty,
                      int priority) {
        this.ruleId = ruleId;
        targetDomainId = domainId;
        this.enabled = enabled;
        // Both maps are stored as passed, so the setters below change the caller's maps directly.
        this.domainProperties = domainProperties;
        customProperties = customProperty;
        this.priority = priority;
        // The starting state comes only from the id: zero means NEW_RULE, and anything else means
        // LOADED_RULE.
        if (ruleId == NEW_RULE_ID) {
            ruleState = ImportRuleState.NEW_RULE;
        } else {
            ruleState = ImportRuleState.LOADED_RULE;
        }
    }

    public String getDomainProperty(String key) {
        return domainProperties.get(key);
    }

    public void setDomainProperty(String key, String value) {
        setProperty(domainProperties, key, value);
    }

    public Map<String, String> getDomainPropertyMap() {
        // Returns a copy, so changes to the result do not touch the rule or its state.
        return new HashMap<>(domainProperties);
    }

    public synchronized void setDomainPropertyMap(final Map<String, String> domainProps) {
        setPropertyMap(domainProperties, domainProps);
    }

    public String getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public void setCustomProperty(String key, String value) {
        setProperty(customProperties, key, value);
    }

    public Map<String, String> getCustomPropertyMap() {
        return new HashMap<>(customProperties);
    }

    public synchronized void setCustomPropertyMap(final Map<String, String> customProps) {
        setPropertyMap(customProperties, customProps);
    }

    private void setProperty(Map<String, String> properties, String key, String value) {
        // The value is trimmed before comparing. Setting the value already stored does nothing,
        // and a blank value removes the key. For example, a stored "a*" followed by a new " a* "
        // is left unchanged, with no state change.
        value = StringUtils.trim(value);
        if (!properties.containsKey(key) || !properties.get(key).equals(value)) {
            if (StringUtils.isBlank(value)) {
                properties.remove(key);
            } else {
                properties.put(key, value);
            }
            // Only LOADED moves to UPDATED; NEW and DELETED keep their state.
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    private void setPropertyMap(Map<String, String> properties, Map<String, String> newProperties) {
        if (newProperties != null) {
            // Replaces the whole content even when it is equal, and still marks a LOADED rule
            // UPDATED. A null argument leaves everything unchanged.
            properties.clear();
            properties.putAll(newProperties);
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    public Long getTargetDomainId() {
        return targetDomainId;
    }

    public void setTargetDomainId(Long targetDomainId) {
        // The comparison handles null, so setting null on a null target is a no-op.
        if (ObjectUtils.notEqual(this.targetDomainId, targetDomainId)) {
            this.targetDomainId = targetDomainId;
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        if (this.priority != priority) {
            this.priority = priority;
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    public int getRuleId() {
        return ruleId;
    }

    public ImportRuleState getState() {
        return ruleState;
    }

    public void setId(int ruleId) {
        // An id can only be set while the state is NEW. An id of 0 or less is ignored and leaves
        // the state NEW, while a valid id makes it LOADED, so a second call throws.
        if (ruleState != ImportRuleState.NEW_RULE) {
            throw new IllegalStateException("attempt to assign Id for existing rule");
        }
        if (ruleId > NEW_RULE_ID) {
            this.ruleId = ruleId;
            ruleState = ImportRuleState.LOADED_RULE;
        }
    }

    /**
     * @param host the domain to check
     * @return true if this rule matches the given host
     */
    public boolean matches(Domain host) {
        // A rule with no target, or one that is disabled, never matches. With both property maps
        // empty, any host matches.
        return targetDomainId != null &&
               enabled &&
               allDomainPropertiesMatch(host) &&
               allCustomPropertiesMatch(host);
    }

    private boolean allDomainPropertiesMatch(Domain host) {
        for (Map.Entry<String, String> entry : domainProperties.entrySet()) {
            DomainProperty domainProperty = CoreDomainProperty.getCoreDomainPropertyById(entry.getKey());
            List<String> propertyValueAsList = domainProperty.getValueAsStringList(host);
            String pattern = entry.getValue();
            // A property can give several values. An entry passes if any one value matches, and
            // every entry must pass. An empty value list fails its entry.
            if (!somePropertyItemsMatch(domainProperty, propertyValueAsList, pattern)) {
                return false;
            }
        }
        return true;
    }

    private boolean somePropertyItemsMatch(DomainProperty domainProperty, List<String> propertyValueAsList, String pattern) {
        for (String item : propertyValueAsList) {
            if (hostPropertyMatchesPattern(item, pattern, domainProperty)) {
                return true;
            }
        }
        return false;
    }

    private boolean allCustomPropertiesMatch(Domain host) {
        for (Map.Entry<String, String> entry : customProperties.entrySet()) {
            String customPropertyName = entry.getKey();
            // A missing custom property comes back here as null and is matched as "", which only
            // wildcard-only patterns such as "*" accept.
            String value = host.getCustomProperty(customPropertyName);
            String pattern = entry.getValue();
            if (!hostPropertyMatchesPattern(value, pattern, null)) {
                return false;
            }
        }
        return true;
    }

    private boolean hostPropertyMatchesPattern(String propertyValue, String userExpression,
            DomainProperty domainProperty) {

        // A blank pattern matches anything.
        if (StringUtils.isBlank(userExpression)) {
            return true;
        }

        if (StringUtils.isBlank(propertyValue)) {
            propertyValue = "";
        }

        // Special handling for IP addresses and patterns.
        if (domainProperty == CoreDomainProperty.IP) {
            return IpAddressUtils.ipAddressMatches(propertyValue, userExpression);
        }

        // Other pattern matching
        try {
            Pattern pattern = getPattern(userExpression);
            return pattern.matcher(propertyValue).matches();
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static boolean isValidWinsPattern(String winsPattern) {
        if (StringUtils.isBlank(winsPattern)) {
            return true;   // Assume user wants to match everything.
        }

        // Remove "*" characters for WINS validation
        winsPattern = winsPattern.replaceAll("\\*","");
        return StringUtils.isBlank(winsPattern) || WinsNameUtils.isValidWinsName(winsPattern);
    }

    public static boolean isValidDnsPattern(String dnsPattern) {
        if (StringUtils.isBlank(dnsPattern)) {
            return true;   // Assume user wants to match everything.
        }

        // Replace "*" characters with letter "o" for DNS validation
        dnsPattern = dnsPattern.replace("*","o");
        return StringUtils.isBlank(dnsPattern) || DnsNameUtils.isValidDnsName(dnsPattern);
    }

    public static boolean isValidOtherPattern(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            return true; // blank patterns valid
        }

        try {
            // A pattern is valid exactly when getPattern compiles it without throwing.
            getPattern(pattern);    // the method throws IllegalArgumentException if not valid
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @param ipPattern shall be null or empty or valid IP pattern
     * @return true if the pattern is valid, false otherwise
     */
    public static boolean isValidIpPattern(String ipPattern) {
        // Only null or empty counts as match-all here; whitespace goes to IpAddressUtils.
        return ipPattern == null ||
               ipPattern.length() == 0 ||
               IpAddressUtils.isValidIpAddress(ipPattern, true, true, true);
    }

    /**
     * The expression is split at each * and empty parts are dropped. Each remaining part is quoted
     * and the parts are joined with .*, with .* added at either end that had a star. For example,
     * "ab*c" becomes \Qab\E.*\Qc\E, which matches "abxc" but not "xabc" because matches() needs
     * the whole string. "*" becomes .*.* and matches anything.
     */
    private static Pattern getPattern(String userExpression) {
        String expr = (userExpression.startsWith("*") ? ".*" : "") +
                Arrays.stream(userExpression.split("\\*"))
                .filter(part -> !part.isEmpty())
                .map(Pattern::quote)
                .collect(Collectors.joining(".*")) +
                (userExpression.endsWith("*") ? ".*" : "");
        return Pattern.compile(expr, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    public void willBeDeleted() {
        // Only LOADED or UPDATED rules become DELETED; a NEW rule keeps its state.
        if (ruleState == ImportRuleState.LOADED_RULE ||
            ruleState == ImportRuleState.UPDATED_RULE) {
            ruleState = ImportRuleState.DELETED_RULE;
        }
    }
}
