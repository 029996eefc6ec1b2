/*
 * Holds one device import rule: a target domain id, an enabled flag, an index and two maps of
 * patterns, one keyed by core domain property id and one by custom property name. matches tests a
 * host Domain against every stored pattern and succeeds only when all of them fit. Alongside the
 * data the rule tracks its persistence state: each setter that changes a value moves a loaded rule
 * to updated, setId turns a new rule into a loaded one, and willBeDeleted marks saved rules for
 * removal. Property maps handed out by the getters are copies.
 */
package com.telteno.fspms.api.domain.rule;

import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.net.IpAddressUtils;
import com.telteno.common.util.SimplePattern;
import com.telteno.fspms.api.domain.CoreDomainProperty;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.domain.DomainProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Auto-import (device import) rule representation. Contains all information required to move device to specified target domain
 */
public final class ImportRule implements Serializable {

    private static final long serialVersionUID = 6883676619101142826L;

    /**
     * Rule id constant used for new rules which not yet saved.
     */
    public static final int NEW_RULE_ID = 0;

    /**
     * Value of rule index constant used as start index
     */
    public static final int START_INDEX_VALUE = 0;

    /**
     * Builds an unsaved, enabled rule with index 0 and no property patterns, so it matches every
     * host passed to matches; the primitive id is boxed through LongUtils.asLong.
     */
    public static ImportRule createDefaultRule(final long domainId) {
        ImportRule rule = new ImportRule();
        rule.setTargetDomainId(LongUtils.asLong(domainId));
        return rule;
    }

    /**
     * Persistence state of an import rule. Not used in rule matching
     */
    public enum ImportRuleState {LOADED_RULE /** rule loaded from DB (and not changed after loading) */,
        NEW_RULE /** new rule, not saved to DB yet */,
        UPDATED_RULE /** loaded from DB rule which changed after loading */,
        DELETED_RULE /** rule which will be removed from DB */
    }

    /**
     * Patterns keyed by core domain property id; setDomainProperty never stores an empty value,
     * since an empty trimmed value removes the key.
     */
    private final Map<String, String> domainProperties;
    /**
     * Patterns keyed by custom property name, kept under the same trimming and removal rule as the
     * domain patterns.
     */
    private final Map<String, String> customProperties;
    private boolean enabled = true;
    private Long targetDomainId;
    private int index;
    private int ruleId;
    /**
     * setId moves NEW_RULE to LOADED_RULE, any changing setter moves LOADED_RULE to UPDATED_RULE,
     * and willBeDeleted moves LOADED_RULE or UPDATED_RULE to DELETED_RULE; a NEW_RULE stays new
     * under every setter.
     */
    private ImportRuleState ruleState;

    public ImportRule() {
        ruleId = NEW_RULE_ID;
        targetDomainId = null;
        domainProperties = new HashMap<String, String>();
        customProperties = new HashMap<String, String>();
        ruleState = ImportRuleState.NEW_RULE;
    }

    /**
     * The copy gets NEW_RULE_ID and so NEW_RULE state, with fresh copies of both maps, so it
     * starts unsaved and shares no map with the source.
     */
    public ImportRule(final ImportRule rule) {
        this(NEW_RULE_ID, rule.targetDomainId, rule.enabled, new HashMap<String, String>(rule.getDomainPropertyMap()),
                new HashMap<String, String>(rule.getCustomPropertyMap()), rule.index);
    }

    /**
     * Construct {@link ImportRule} with specified properties.
     *
     * @param ruleId Id of rule or NEW_RULE_ID(value = 0) constant for new rule
     * @param domainId Target domain id
     * @param enabled Enabled status. Disabled rules not applied
     * @param domainProperties Domain properties which must be matched for rule applying (corresponding properties of Host must
     * match)
     * @param customProperty Custom properties which must be matched for rule applying (corresponding custom properties of Host
     * must match)
     * @param index Rule index
     * @see com.telteno.fspms.api.domain.DomainProperty
     */
    public ImportRule(final int ruleId, final Long domainId, final boolean enabled, final Map<String, String> domainProperties,
            final Map<String, String> customProperty, final int index) {
        // The maps are stored as passed, not copied, so later changes made through the caller's
        // references reach this rule without touching its state.
        this.ruleId = ruleId;
        this.targetDomainId = domainId;
        this.enabled = enabled;
        this.domainProperties = domainProperties;
        this.customProperties = customProperty;
        this.index = index;

        // Any id other than NEW_RULE_ID, negatives included, is taken as a rule loaded from the
        // database.
        if (ruleId == NEW_RULE_ID) {
            ruleState = ImportRuleState.NEW_RULE;
        } else {
            ruleState = ImportRuleState.LOADED_RULE;
        }
    }

    public String getDomainProperty(final String key) {
        return domainProperties.get(key);
    }

    public void setDomainProperty(final String key, final String value) {
        setProperty(domainProperties, key, value);
    }

    /**
     * Returns a copy, so edits to it change neither the rule nor its state; setDomainPropertyMap
     * is the way to replace the patterns.
     */
    public Map<String, String> getDomainPropertyMap() {
        return new HashMap<String, String>(domainProperties);
    }

    public synchronized void setDomainPropertyMap(final Map<String, String> domainProps) {
        setPropertyMap(domainProperties, domainProps);
    }

    public String getCustomProperty(final String key) {
        return customProperties.get(key);
    }

    public void setCustomProperty(final String key, final String value) {
        setProperty(customProperties, key, value);
    }

    public Map<String, String> getCustomPropertyMap() {
        return new HashMap<String, String>(customProperties);
    }

    public synchronized void setCustomPropertyMap(final Map<String, String> customProps) {
        setPropertyMap(customProperties, customProps);
    }

    /**
     * Trims the value first, so " abc " is stored as "abc"; a trimmed value that is null or empty
     * removes the key instead. The state changes only when the key is absent or its stored value
     * differs from the trimmed one, so setting the same pattern again leaves a loaded rule
     * unchanged.
     */
    private void setProperty(final Map<String, String> properties, final String key, final String value) {
        String trimmedValue = StringUtils.trim(value);
        if (!properties.containsKey(key) || !properties.get(key).equals(trimmedValue)) {
            if (StringUtils.isNullOrEmpty(trimmedValue)) {
                properties.remove(key);
            } else {
                properties.put(key, trimmedValue);
            }
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    /**
     * A null map is ignored and leaves the state alone; otherwise the contents are replaced in
     * place, because the field is final, and a loaded rule is marked updated even when the new
     * entries equal the old ones. Values are copied without trimming.
     */
    private void setPropertyMap(final Map<String, String> properties, final Map<String, String> newProperties) {
        if (newProperties != null) {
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

    public void setTargetDomainId(final Long targetDomainId) {
        // Only a real change of target id marks a loaded rule updated.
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

    public void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (ruleState == ImportRuleState.LOADED_RULE) {
                ruleState = ImportRuleState.UPDATED_RULE;
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        if (this.index != index) {
            this.index = index;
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

    /**
     * Allowed only on a NEW_RULE; any other state throws. An id of zero or less is ignored and
     * leaves the rule new, while a positive id, for example 12, sets ruleId to 12 and the state to
     * LOADED_RULE, so later setters can mark it updated.
     */
    public void setId(final int ruleId) {
        if (ruleState != ImportRuleState.NEW_RULE) {
            throw new IllegalStateException("attempt to assign Id for existing rule");
        }
        if (ruleId > 0) {
            this.ruleId = ruleId;
            this.ruleState = ImportRuleState.LOADED_RULE;
        }
    }

    /**
     * The cheap checks run first: a rule without target domain or a disabled rule fails before any
     * host property is read. A rule with no patterns at all matches any host.
     */
    public boolean matches(final Domain domain) {
        return targetDomainId != null && enabled && allDomainPropertiesMatch(domain) && allCustomPropertiesMatch(domain);
    }

    /**
     * Each stored entry must match: its key is resolved to a core domain property, that property's
     * value on the host is read as a list of strings, and at least one item of the list must fit
     * the pattern.
     */
    private boolean allDomainPropertiesMatch(final Domain domain) {
        for (Map.Entry<String, String> entry : domainProperties.entrySet()) {
            DomainProperty domainProperty = CoreDomainProperty.getCoreDomainPropertyById(entry.getKey());
            List<String> propertyValueAsList = domainProperty.getValueAsStringList(domain);
            String pattern = entry.getValue();
            if (!somePropertyItemsMatch(domainProperty, propertyValueAsList, pattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty value list, even when the pattern is empty, because the loop
     * never runs.
     */
    private boolean somePropertyItemsMatch(final DomainProperty domainProperty, final List<String> propertyValueAsList,
            final String pattern) {
        for (String item : propertyValueAsList) {
            if (hostPropertyMatchesPattern(item, pattern, domainProperty)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Custom properties are single strings; passing null as the property sends them to the plain
     * pattern branch, never the IP branch.
     */
    private boolean allCustomPropertiesMatch(final Domain domain) {
        for (Map.Entry<String, String> entry : customProperties.entrySet()) {
            String customPropertyName = entry.getKey();
            String value = domain.getCustomProperty(customPropertyName);
            String pattern = entry.getValue();
            if (!hostPropertyMatchesPattern(value, pattern, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty or null pattern matches anything. A missing host value is replaced by the empty
     * string, so a non-empty pattern is still tested against "" rather than skipped.
     */
    private boolean hostPropertyMatchesPattern(String propertyValue, final String pattern,
            final DomainProperty domainProperty) {
        if (StringUtils.isNullOrEmpty(pattern)) {
            return true;
        }
        if (StringUtils.isNullOrEmpty(propertyValue)) {
            propertyValue = "";
        }
        // The IP core property is compared with IpAddressUtils.ipAddressMatches; every other value
        // goes through SimplePattern, and a pattern that SimplePattern rejects with
        // IllegalArgumentException counts as a non-match instead of failing the whole rule
        // evaluation.
        if (domainProperty == CoreDomainProperty.IP) {
            return IpAddressUtils.ipAddressMatches(propertyValue, pattern);
        } else {
            try {
                return SimplePattern.stringMatchesSimplePattern(propertyValue, pattern, false);
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
    }

    /**
     * Only saved rules, loaded or updated, become DELETED_RULE; a NEW_RULE keeps its state, and a
     * deleted rule stays deleted.
     */
    public void willBeDeleted() {
        if (ruleState == ImportRuleState.LOADED_RULE || ruleState == ImportRuleState.UPDATED_RULE) {
            ruleState = ImportRuleState.DELETED_RULE;
        }
    }
}
