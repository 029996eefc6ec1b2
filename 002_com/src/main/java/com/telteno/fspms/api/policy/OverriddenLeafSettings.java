package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.common.lang.LongUtils;
import com.telteno.fspms.api.domain.Domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents settings of a branch of a Mib tree which overrides component policies.
 */
public final class OverriddenLeafSettings implements Serializable {
    /**
     * Java object version.
     */
    private static final long serialVersionUID = -7876829570475513529L;

    /**
     * Map: domain ID -> leaf value.
     */
    private Map<Long, String> valueOverriding;

    /**
     * Map: domain ID -> isFinal.
     */
    private Map<Long, Boolean> finalOverriding;

    /**
     * Map: domain ID -> map: table row identifier -> table row value.
     */
    private Map<Long, Map<List<String>, List<String>>> tableOverriding;

    // Constructors

    /**
     * Creates overriding settings with no overridden values.
     */
    public OverriddenLeafSettings() {
        // All three maps start empty so lookups never meet null before any setter runs.
        valueOverriding = new HashMap<Long, String>();
        finalOverriding = new HashMap<Long, Boolean>();
        tableOverriding = new HashMap<Long, Map<List<String>, List<String>>>();
    }

    // Methods

    /**
     * Sets leaf value overridings map.
     * 
     * @param valueOverriding Leaf value overridings.
     */
    public void setValueOverriding(Map<Long, String> valueOverriding) {
        // A null argument becomes an empty map, keeping the rule that the field is never null; a
        // non-null map is stored as given, so later changes by the caller show here.
        this.valueOverriding = valueOverriding != null ? valueOverriding : new HashMap<Long, String>();
    }

    /**
     * Sets leaf setting finality overridings map.
     * 
     * @param finalOverriding Leaf setting finality overridings.
     */
    public void setFinalOverriding(Map<Long, Boolean> finalOverriding) {
        this.finalOverriding = finalOverriding != null ? finalOverriding : new HashMap<Long, Boolean>();
    }

    /**
     * Sets table row overridings map.
     * 
     * @param tableOverriding Table row overridings.
     */
    public void setTableOverriding(Map<Long, Map<List<String>, List<String>>> tableOverriding) {
        this.tableOverriding = tableOverriding != null ? tableOverriding : new HashMap<Long, Map<List<String>,
                                                                                       List<String>>>();
    }

    /**
     * Gets the default value of the <code>MIBLeaf</code> given.
     * 
     * @param mibLeaf The Mib leaf.
     * 
     * @return Default value of the given <code>MIBLeaf</code>.
     */
    public static String getDefLeafSetting(MIBLeaf mibLeaf) {
        // A null leaf or a leaf with no default value both give null.
        SnmpVar defaultValue = mibLeaf != null ? mibLeaf.getDefVal() : null;
        if (null != defaultValue) {
            return ((SnmpVar)defaultValue).getValue();
        }
        return null;
    }

    /**
     * Gets overridden leaf setting. The return value is one of:
     * <ul><li>
     * Explicit overriding defined by the caller.
     * </li><li>
     * Default value of the <code>MIBLeaf</code> given.
     * </li></ul>
     * 
     * @param domain Domain for which we want the settings.
     * <code>null</code> is an acceptable value.
     * @param mibLeaf The Mib leaf.
     * 
     * @return Leaf setting overrided for the given domain.
     */
    public String getLeafSetting(Domain domain, MIBLeaf mibLeaf) {
        String ret = null;
        Domain domainUp = domain;
        // Walks from the domain up through its parents; the nearest domain with an explicit value
        // wins, so a child's value hides its parent's. A null domain skips straight to the MIB
        // default.
        while (domainUp != null) {
            // A key present with a null value reads the same as no key, so the search goes on
            // upward.
            ret = valueOverriding.get(LongUtils.asLong(domainUp.getId()));
            if (ret != null) {
                return ret;
            }
            domainUp = domainUp.getParent();
        }

        ret = getDefLeafSetting(mibLeaf);
        return ret;
    }

    /**
     * Is the leaf setting inherited from selected domain?
     * 
     * @param domain Domain for which we want the settings, not <code>null</code>.
     * 
     * @return <code>true</code> if the setting is inherited from selected domain,
     * <code>false</code> otherwise.
     */
    public boolean isValueInherited(Domain domain) {
        Long domainId = LongUtils.asLong(domain.getId());
        // A table row overriding on the domain also counts as a non-inherited value, even with no
        // leaf value stored.
        return !valueOverriding.containsKey(domainId) && !tableOverriding.containsKey(domainId);
    }

    /**
     * Is the final flag of the leaf setting inherited from selected domain?
     * 
     * @param domain Domain for which we want the settings, not <code>null</code>.
     * 
     * @return <code>true</code> if the setting final flag is inherited from selected domain,
     * <code>false</code> otherwise.
     */
    public boolean isFinalInherited(Domain domain) {
        return !finalOverriding.containsKey(LongUtils.asLong(domain.getId()));
    }

    /**
     * Gets the final flag default value. The return value is one of:
     * <ul><li>
     * defstate attribute value if the Mib node given is a <code>MIBLeaf</code> and its default value is not <code>null</code>,
     * </li><li>
     * the table's final-by-default flag if the Mib node given is a <code>MIBTable</code>,
     * </li><li>
     * <code>false</code> otherwise.
     * </li></ul>
     * 
     * @param mibNode The Mib node.
     * 
     * @return Default value of the final flag of the Mib node given.
     */
    public static boolean isFinalByDefault(MIBNode mibNode) {
        if (null == mibNode) {
            return false;
        }
        if (mibNode instanceof MIBLeaf) {
            MIBLeaf mibLeaf = (MIBLeaf)mibNode;
            // The null check on mibLeaf cannot fail here, since mibNode was checked above.
            SnmpVar defaultValue = mibLeaf != null ? mibLeaf.getDefVal() : null;
            if (defaultValue != null) {
            	// A default value without a policy restriction is not final.
            	return (defaultValue.getPolicyRestriction() != null)
                && defaultValue.getPolicyRestriction().isFinal();
            }
        }
        else if ((Object) mibNode instanceof MIBTable) {
            return ((MIBTable) (Object) mibNode).isFinalByDefault();
        }

        return false;
    }

    /**
     * Gets the overridden final flag of the leaf setting.
     * The return value is one of:
     * <ul><li>
     * Overridden value for the leaf and the domain.
     * </li><li>
     * Overridden value for the leaf and the parent domain (the procedure is recursive). 
     * </li><li>
     * Default value of the final flag of the Mib node.
     * </li></ul>
     * 
     * @param domain Domain for which we want the settings.
     * <code>null</code> is an acceptable value.
     * @param mibNode The Mib node which value and finality we overrided.
     * 
     * @return Is the final flag of the leaf setting overridden for the given domain?
     */
    public boolean isFinal(Domain domain, MIBNode mibNode) {
        Domain domainUp = domain;
        Boolean ret;
        // Same upward search as getLeafSetting, but over final flags; an explicit false on a child
        // stops the search and hides a parent's true.
        while (domainUp != null) {
            ret = finalOverriding.get(LongUtils.asLong(domainUp.getId()));
            if (ret != null) {
                return ret;
            }
            domainUp = domainUp.getParent();
        }

        return isFinalByDefault(mibNode);
    }

    /**
     * Gets table row overridings for the given domain.
     * 
     * @param domain A domain, not <code>null</code>.
     * 
     * @return Map: table row identifier -> table row value, or <code>null</code> if the domain has none.
     */
    public Map<List<String>, List<String>> getTableOverridings(Domain domain) {
        return tableOverriding.get(LongUtils.asLong(domain.getId()));
    }

    /**
     * Is Map of table row overridings empty?
     * 
     * @return <code>true</code> if the Map is empty, else <code>false</code>.
     */
    public boolean isTableOverridingEmpty() {
        return tableOverriding.isEmpty();
    }
}
