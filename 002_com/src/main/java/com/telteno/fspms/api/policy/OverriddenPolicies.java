package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;

import com.telteno.fspm.policy.DefaultTableInheritanceAlgorithm;
import com.telteno.fspm.policy.EffectivePolicies;
import com.telteno.fspm.policy.FwRulesTableInheritanceAlgorithm;
import com.telteno.fspm.policy.IndexValuesComparator;
import com.telteno.fspm.policy.PolicyTable;
import com.telteno.fspm.policy.PolicyTableRow;
import com.telteno.fspm.policy.PolicyUtils;
import com.telteno.fspm.policy.TableInheritanceAlgorithm;
import com.telteno.fspms.api.domain.Domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Represents settings of a branch of a Mib tree which overrides component policies.
 */
public final class OverriddenPolicies implements Serializable {
    /**
     * Java object version.
     */
    private static final long serialVersionUID = 8645199097907549654L;

    /**
     * Map: Mib node OID -> overridden policy.
     */
    private final Map<String, OverriddenLeafSettings> oidToOverriddenSettings;

    // Constructors

    /**
     * Creates Mib subtree settings with no overridden values.
     */
    public OverriddenPolicies() {
        oidToOverriddenSettings = new HashMap<String, OverriddenLeafSettings>();
    }

    /**
     * Creates OverriddenPolicies object from map: Mib node OID -> OverriddenLeafSettings.
     * 
     * @param overriding Map: Mib node OID -> OverriddenLeafSettings.
     */
    public OverriddenPolicies(Map<String, OverriddenLeafSettings> overriding) {
        oidToOverriddenSettings = overriding != null ? overriding : new HashMap<String, OverriddenLeafSettings>();
    }

    // Methods

    /**
     * Is the leaf setting inherited from selected domain?
     * 
     * @param domain Domain for which we want the settings.
     * @param mibNode The Mib node.
     *
     * @return <code>true</code> if the setting is inherited (Mib node is not included in overriding),
     * <code>false</code> otherwise.
     */
    public boolean isValueInherited(Domain domain, MIBNode mibNode) {
        if (mibNode == null) {
            return true;
        }

        String oid = mibNode.getOid();
        // Both halves look at the given domain only, not its parents, so a value set on an
        // ancestor still counts as inherited here.
        return !oidToOverriddenSettings.containsKey(oid) || oidToOverriddenSettings.get(oid).isValueInherited(domain);
    }

    /**
     * Is the final flag of leaf value setting inherited from selected domain?
     * 
     * @param domain Domain for which we want the settings.
     * @param mibNode The Mib node.
     * 
     * @return <code>true</code> if the settings final flag is inherited (Mib node is not included in overriding),
     * <code>false</code> otherwise.
     */
    public boolean isFinalInherited(Domain domain, MIBNode mibNode) {
        if (mibNode == null) {
            return true;
        }

        String oid = mibNode.getOid();
        return !oidToOverriddenSettings.containsKey(oid) || oidToOverriddenSettings.get(oid).isFinalInherited(domain);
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
        if (mibNode == null) {
            return false;
        }

        String oid = mibNode.getOid();
        if (oidToOverriddenSettings.containsKey(oid)) {
            // Settings for this OID exist, but isFinal still falls back to the MIB default when no
            // domain on the path has a flag.
            return oidToOverriddenSettings.get(oid).isFinal(domain, mibNode);
        }
        else {
            return OverriddenLeafSettings.isFinalByDefault(mibNode);
        }
    }

    /**
     * Gets overridden leaf setting. The return value is one of:
     * <ul><li>
     * Explicit overriding defined by the caller.
     * </li><li>
     * Default value of the <code>MIBLeaf</code> given.
     * </li></ul>
     * 
     * @param domain Domain for which we want the settings. May also be a <code>null</code>.
     * @param mibLeaf The Mib leaf.
     * 
     * @return Leaf setting overriden for the given domain.
     */
    public String getLeafSetting(Domain domain, MIBLeaf mibLeaf) {
        if (mibLeaf == null) {
            return null;
        }

        String oid = mibLeaf.getOid();
        if (oidToOverriddenSettings.containsKey(oid)) {
            return oidToOverriddenSettings.get(oid).getLeafSetting(domain, mibLeaf);
        }
        else {
            return OverriddenLeafSettings.getDefLeafSetting(mibLeaf);
        }
    }

    /**
     * Gets overridden table.
     * 
     * @param domain Domain for which we want the settings, not <code>null</code>.
     * @param mibTable The Mib table.
     * @param mibVersion MIB document version from which we want the table.
     * 
     * @return Overridden table.
     */
    public PolicyTable getTable(Domain domain, MIBTable mibTable, int mibVersion) {
        if (mibTable != null) {
            // The domain must not be null: isRoot() is called on it below even when no overridings
            // exist.
            final Domain domainInTreeRoot = domain;
            Map<List<String>, List<String>> resultTableOverriding = null;
            Map<List<String>, List<String>> overridings = null;
            String oid = mibTable.getOid();
            if (oidToOverriddenSettings.containsKey(oid)) {
                OverriddenLeafSettings settingOverriding = oidToOverriddenSettings.get(oid);
                
                // With no table overridings for any domain, the chain walk is skipped and both
                // maps passed on stay null.
                if (!settingOverriding.isTableOverridingEmpty()) {
                    List<Domain> domainSubtree = new ArrayList<Domain>();
                    Domain domainInTree = domainInTreeRoot;
                    while (domainInTree != null) {
                        // Inserting at the front orders the list root first, so in putAll below
                        // deeper domains overwrite rows of their ancestors with the same index
                        // values.
                        domainSubtree.add(0, domainInTree);
                        domainInTree = domainInTree.getParent();
                    }
                    
                    for (Domain subtreeDomain : domainSubtree) {
                        // After the loop this holds only the last domain's map, which is the given
                        // domain itself; it may be null or empty while the merged map is not.
                        overridings = settingOverriding.getTableOverridings(subtreeDomain);
                        if (overridings != null && !overridings.isEmpty()) {
                            if (resultTableOverriding == null) {
                                // Stays null unless some domain on the path has rows, so the
                                // algorithm can tell no overriding from an empty one.
                                resultTableOverriding = new HashMap<List<String>, List<String>>();
                            }
                            resultTableOverriding.putAll(overridings);
                        }
                    }
                }
            }
             
            // Passes both the merged rows of the whole path and the rows of the given domain
            // alone.
            return getTableInheritanceAlgorithm(mibTable).createPolicyTable(mibTable, mibVersion,
                domainInTreeRoot.isRoot(), resultTableOverriding, overridings);
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns a {@link TableInheritanceAlgorithm} to be used to merge the table
     * with its ancestors.
     * 
     * @param tableMibNode a {@link MIBTable} object.
     * 
     * @return a {@link TableInheritanceAlgorithm} to be used to merge the table
     *   with its ancestors.
     */
    public TableInheritanceAlgorithm getTableInheritanceAlgorithm(MIBTable tableMibNode) {
        // Firewall rule tables get their own merge rules; every other table uses the default one.
        if (PolicyUtils.isFwRulesTable(tableMibNode.getOid())) {
            return FwRulesTableInheritanceAlgorithm.INSTANCE;
        }
        else {
            return DefaultTableInheritanceAlgorithm.INSTANCE;
        }
    }

     
    /**
     * Gets overridden rows of the table.
     * 
     * @param domain Domain for which we want the settings.
     * @param mibTable The Mib table.
     * @param mibVersion MIB document version from which we want the table.
     * 
     * @return Overridden rows of the table, or <code>null</code> if there are none.
     */
    public Set<PolicyTableRow> getOverriddenTableRows(Domain domain,
                                                      MIBTable mibTable,
                                                      int mibVersion) {
        // Unlike getTable, only rows stored on this exact domain are returned, not those of its
        // ancestors.
        if (mibTable != null) {
            String oid = mibTable.getOid();
            if (oidToOverriddenSettings.containsKey(oid)) {
                OverriddenLeafSettings settingOverriding =
                    oidToOverriddenSettings.get(oid);
                
                Map<List<String>, List<String>> overridings =
                    settingOverriding.getTableOverridings(domain);

                if (overridings != null && !overridings.isEmpty()) {
                    // The set is ordered by index values; two rows the comparator ranks equal keep
                    // only the first one added.
                    SortedSet<PolicyTableRow> policyRows =
                        new TreeSet<PolicyTableRow>(new IndexValuesComparator(mibTable, mibVersion));

                    for (Map.Entry<List<String>, List<String>> entry : overridings.entrySet()) {
                        List<String> indexValues = entry.getKey();
                        List<String> nonIndexValues = entry.getValue();

                        policyRows.add(
                            PolicyUtils.createPolicyTableRow(false, indexValues, nonIndexValues, mibTable, mibVersion));
                    }

                    return policyRows;
                }
            }
        }

        return null;
    }

    /**
     * Gets information whether given domain has overriden value(s) in subtree of leaf or table. 
     * 
     * @param domain Domain in which rows we check if it has overriden value(s).
     * @param leafOrTableMibNode Leaf or table MIB node of the Mib subtree we check for overriding of the domain.
     * 
     * @return <code>true</code> if given domain has overriden value(s) in subtree of leaf or table MIB node, <code>false</code> otherwise.
     */
    public boolean isMibSubtreeOverridden(Domain domain, MIBNode leafOrTableMibNode) {
        // The cast to Object lets the instanceof compile even though the declared types are
        // unrelated classes.
        if (leafOrTableMibNode instanceof MIBLeaf || (Object) leafOrTableMibNode instanceof MIBTable) {
            return !isValueInherited(domain, leafOrTableMibNode) || !isFinalInherited(domain, leafOrTableMibNode);
        }
        else {
            // Other nodes are checked by OID prefix over all stored settings.
            return leafOrTableMibNode != null && isMibSubtreeOverridden(domain, leafOrTableMibNode.getOid());
        }
    }

    /**
     * Gets information whether given domain has overriden value(s) in subtree of Mib node. 
     * 
     * @param domain Domain in which rows we check if it has overriden values.
     * @param mibSubtreeOid OID of a MIB node identifying Mib subtree we check for overriden value(s).
     * 
     * @return <code>true</code> if given domain has overriden value(s) in subtree of Mib node, <code>false</code> otherwise.
     */
    private boolean isMibSubtreeOverridden(Domain domain, String mibSubtreeOid) {
        if (!oidToOverriddenSettings.isEmpty() && mibSubtreeOid != null) {
            Set<String> oids = oidToOverriddenSettings.keySet();
            for (String oid : oids) {
                // Matches the node itself and OIDs below it; the dot keeps siblings such as
                // 1.2.30 out of the subtree of 1.2.3.
                if (oid.equals(mibSubtreeOid) || oid.startsWith(mibSubtreeOid + ".")) {
                    OverriddenLeafSettings settingOverriding = oidToOverriddenSettings.get(oid);
                    if (!settingOverriding.isValueInherited(domain) || !settingOverriding.isFinalInherited(domain)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gets information whether Domain with given Domain ID has overriden fields for 
     * another domain(s) . 
     * 
     * @param domain Domain in which rows we check if it has overriden values.
     * @param oidsToBeChecked Leaf or table MIB node of the Mib subtree we check for overriding of the domain.
     * 
     * @return <code>true</code> if given Domain ID has overriden field(s) for another Domain ID, <code>false</code> otherwise.
     */
    public boolean isThereOverrideOnDomain(Domain domain, List oidsToBeChecked) {
        // Only OIDs listed in the argument are checked; subtrees below them are not.
        if (oidToOverriddenSettings.isEmpty()) {
            return false;
        }
        if (oidsToBeChecked == null) {
            return false;
        }
        int iSize = oidsToBeChecked.size();
        for (int i = 0; i < iSize; i++) {
              // Elements of the raw list must be strings, or this cast throws.
              String oid = (String) oidsToBeChecked.get(i);
            if (oidToOverriddenSettings.containsKey(oid)) {
                OverriddenLeafSettings settingOverriding = oidToOverriddenSettings.get(oid);
                if (!settingOverriding.isValueInherited(domain) || !settingOverriding.isFinalInherited(domain)) {
                    return true;
                }
            }
        }
        return false;
    }
        

    /**
     * Gets policy restriction.
     * 
     * @param domain Domain to apply the get.
     * @param leafMibNode The node.
     * @param mibVersion Version of the MIB tree related to the node.
     * 
     * @return Policy restriction for the node.
     */
    public PolicyRestriction getRestriction(Domain domain,
                                            MIBLeaf leafMibNode,
                                            int mibVersion) {
        Map<String, String> tableRowChooserProperties = EffectivePolicies.getTableRowChooserProperties(leafMibNode);
        PolicyRestriction restriction;
        // A leaf carrying table row chooser properties takes its restriction from the chosen table
        // row, built from this domain's effective table.
        if (tableRowChooserProperties != null) {
            String tableOid = tableRowChooserProperties.get("User.tableRowChooser.tableOid");

            // The table OID is read from the leaf properties and the node must exist for this MIB
            // version, or the next call fails on null.
            MIBTable tableMibNode = (MIBTable) (Object) leafMibNode.getMib().getNode(tableOid, mibVersion);

            restriction = EffectivePolicies.getRestriction(leafMibNode, tableMibNode.getEntry(mibVersion), mibVersion,
                getTable(domain, tableMibNode, mibVersion), tableRowChooserProperties);
        }
        else {
            restriction = leafMibNode.getRestriction();
        }
        return restriction;
    }

}
