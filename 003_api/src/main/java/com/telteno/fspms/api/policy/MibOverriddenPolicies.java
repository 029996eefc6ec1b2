package com.telteno.fspms.api.policy;

import NortaZo.TelteNo.mib.MIBLeaf;
import NortaZo.TelteNo.mib.MIBNode;
import NortaZo.TelteNo.mib.MIBTable;
import NortaZo.TelteNo.policy.impl.PolicyRestriction;
import NortaZo.TelteNo.policy.impl.SnmpVar;

import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.mib.MibsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Information about values inherited from the default MIB of PMS database and
 * policies overridden for a profile hierarchy.
 */
public final class MibOverriddenPolicies {

	/**
	 * Keyed by MIB OID; never null, since a null map given to the factory is replaced by an empty
	 * one.
	 */
	private final Map<String, OverriddenLeafSettings> oidToOverriddenSettings;

	public static MibOverriddenPolicies overriddenPolicies(Map<String, OverriddenLeafSettings> overriding) {
		return new MibOverriddenPolicies(overriding);
	}

	private MibOverriddenPolicies(Map<String, OverriddenLeafSettings> overriding) {
		this.oidToOverriddenSettings = overriding != null ? overriding : new HashMap<>();
	}

	/**
	 * A null node, or an OID with no overrides, counts as inherited; otherwise only an override at
	 * this exact domain makes it non-inherited.
	 */
	public boolean isValueInherited(Domain domain, MIBNode mibNode) {
		if (mibNode == null) {
			return true;
		}
		String oid = mibNode.getOid();
		return !oidToOverriddenSettings.containsKey(oid) || oidToOverriddenSettings.get(oid)
				.isValueInherited(domain);
	}

	public boolean isLockedOnClientInherited(Domain domain, MIBNode mibNode) {
		if (mibNode == null) {
			return true;
		}
		String oid = mibNode.getOid();
		return !oidToOverriddenSettings.containsKey(oid) || oidToOverriddenSettings.get(oid)
				.isLockedOnClientInherited(domain);
	}

	public boolean isSettingNoteInherited(Domain domain, MIBNode mibNode) {
		if (mibNode == null) {
			return true;
		}
		String oid = mibNode.getOid();
		return !oidToOverriddenSettings.containsKey(oid) || oidToOverriddenSettings.get(oid)
				.isSettingNoteInherited(domain);
	}

	/**
	 * Falls back to the MIB default when the OID has no overrides or when no domain up the chain
	 * sets the lock, so a null from the override lookup never reaches the caller.
	 */
	public boolean isLockedOnClient(Domain domain, MIBNode mibNode) {
		if (mibNode == null) {
			return false;
		}

		String oid = mibNode.getOid();
		if (oidToOverriddenSettings.containsKey(oid)) {
			Boolean lockedOnClient = oidToOverriddenSettings.get(oid).isLockedOnClient(domain);
			if (lockedOnClient == null) {
				lockedOnClient = MibsBuilder.isLockedOnClientByDefault(mibNode);
			}
			return lockedOnClient;
		}

		return MibsBuilder.isLockedOnClientByDefault(mibNode);
	}

	/**
	 * Resolution order is the nearest domain override, then the leaf's DEFVAL, then an empty
	 * string; null is returned only for a null leaf.
	 */
	public String getSettingValue(Domain domain, MIBLeaf mibLeaf) {
		if (mibLeaf == null) {
			return null;
		}

		String oid = mibLeaf.getOid();

		if (oidToOverriddenSettings.containsKey(oid)) {
			String value = oidToOverriddenSettings.get(oid).getSettingValue(domain);
			return value != null ? value : getDefaultSettingValue(mibLeaf);
		}

		return getDefaultSettingValue(mibLeaf);
	}

	private static String getDefaultSettingValue(MIBLeaf mibLeaf) {
		SnmpVar defaultValue = mibLeaf != null ? mibLeaf.getDefVal() : null;

		String value = "";
		if (defaultValue != null) {
			value = defaultValue.getValue();
		}

		return value;
	}

	public Optional<SettingNote> getSettingNote(Domain domain, MIBLeaf mibLeaf) {
		if (mibLeaf == null) {
			return Optional.empty();
		}

		String oid = mibLeaf.getOid();
		return oidToOverriddenSettings.containsKey(oid) ? oidToOverriddenSettings.get(oid)
				.getSettingNote(domain) : Optional.empty();
	}

	/**
	 * Audit items are looked up at the exact domain only, with no walk up to parents.
	 */
	public Optional<PolicyAuditItem> getAuditItem(Domain domain, MIBNode mibNode) {
		return Optional.ofNullable(mibNode)
				.map(MIBNode::getOid)
				.map(oidToOverriddenSettings::get)
				.flatMap(overriddenLeafSettings -> overriddenLeafSettings.getPolicyAuditItem(domain));
	}

	/**
	 * Parses policies regarding the table and collects overridden information in
	 * {@link PolicyTable} object.
	 *
	 * @param domain
	 *            of the internal PMS DB Profile or Device or Host. For a Profile
	 *            the table will not include policies of its children (Device or
	 *            Host). See {@link HostPolicies} for this purpose.
	 * @param nodeAtVersion
	 *            the table node at its MIB version.
	 * @param defaultRowCache
	 *            not null, will store default values for all tables. When method
	 *            is called recursively the default value is found faster comparing
	 *            to searching into subtree.
	 * @param choiceSourceCache
	 *            not null, will store the source settings for restrictions defined
	 *            with {@link ChoiceBasedOnSource}.
	 * @return tree representation of the mib table
	 */
	public PolicyTable getTable(Domain domain, TableNodeAtVersion nodeAtVersion,
			Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache,
			Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {

		Map<String, List<String>> tableRows = null;
		Map<String, List<String>> domainTableRows = null;
		SettingNote tableNote = null;

		// Both row maps stay null when the table has no row overrides, which createPolicyTable
		// receives as-is.
		String oid = nodeAtVersion.getOid();
		if (oidToOverriddenSettings.containsKey(oid)) {
			OverriddenLeafSettings settingOverriding = oidToOverriddenSettings.get(oid);

			if (!settingOverriding.isTableRowOverridesEmpty()) {
				// All parent overrides with row key present on all precedent levels must be merged
				List<Domain> domainSubtree = new ArrayList<>();
				// Builds the chain root-first so that putAll in the next loop lets deeper domains
				// replace rows with the same key from their ancestors.
				for (Domain domainInTree = domain; domainInTree != null; domainInTree = domainInTree.getParent()) {
					domainSubtree.add(0, domainInTree);
				}
				for (Domain subtreeDomain: domainSubtree) {
					// After the loop this holds the last domain's own rows (null if it has none),
					// not the merged map; it is passed separately from the merged tableRows.
					domainTableRows = settingOverriding.getTableRowOverrides(subtreeDomain);
					if (domainTableRows != null && !domainTableRows.isEmpty()) {
						if (tableRows == null) {
							tableRows = new HashMap<>();
						}
						tableRows.putAll(domainTableRows);
					}
				}
			}

			tableNote = settingOverriding.getSettingNote(domain)
					.map(note -> note)
					.orElse(null);
		}

		return TableInheritance.getTableInheritance(nodeAtVersion).createPolicyTable(nodeAtVersion, domain.isRoot(), tableRows,
				domainTableRows, node -> getTable(domain, node, defaultRowCache, choiceSourceCache),
				defaultRowCache, choiceSourceCache, this.isLockedOnClient(domain, nodeAtVersion.getNode()),
				tableNote);
	}

	/**
	 * Leaves and tables check only their own OID; any other node scans every override at or below
	 * the node's OID.
	 */
	public boolean isMibSubtreeOverridden(Domain domain, MIBNode mibNode) {
		if (mibNode instanceof MIBLeaf || mibNode instanceof MIBTable) {
			return !isValueInherited(domain, mibNode) || !isLockedOnClientInherited(domain, mibNode);
		}
		return mibNode != null && isMibSubtreeOverridden(domain, mibNode.getOid());
	}

	private boolean isMibSubtreeOverridden(Domain domain, String mibSubtreeOid) {
		if (!oidToOverriddenSettings.isEmpty() && mibSubtreeOid != null) {
			Set<String> oids = oidToOverriddenSettings.keySet();
			for (String oid : oids) {
				// The node itself and OIDs below it; the dot keeps siblings such as "1.2.30" out of
				// the subtree of "1.2.3". The scan is linear in the number of overridden OIDs.
				if (oid.equals(mibSubtreeOid) || oid.startsWith(mibSubtreeOid + ".")) {
					OverriddenLeafSettings settingOverriding = oidToOverriddenSettings.get(oid);
					if (!(settingOverriding.isValueInherited(domain) && settingOverriding.isLockedOnClientInherited(domain))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parses policies regarding the setting and collects overridden
	 * {@link PolicyRestriction} representation for this setting at given domain.
	 * <BR>
	 * See {@link SettingNodeAtVersion} for details about domain used for calculation
	 *
	 * @param domain
	 *            of the internal PMS DB Profile/Device/Host the setting was set. For
	 *            Profile its children (Device or Host) will not be included. See
	 *            {@link HostPolicies} for this purpose.
	 * @param nodeAtVersion
	 *            the setting node at its MIB version.
	 * @param defaultRowCache
	 *            not null, table parameter will store default values for all
	 *            tables.
	 * @param choiceSourceCache
	 *            not null, table parameter will store the source settings for
	 *            restrictions defined with {@link ChoiceBasedOnSource}.
	 * @return representation of restriction for given mib setting
	 */
	public PolicyRestriction getRestriction(Domain domain, SettingNodeAtVersion nodeAtVersion,
			Map<TableNodeAtVersion, List<PolicyTableRow>> defaultRowCache,
			Map<SettingNodeAtVersion, ChoiceSource> choiceSourceCache) {
		return MibEffectivePoliciesWrapper.getRestriction(nodeAtVersion,
				node -> getTable(domain, node, defaultRowCache, choiceSourceCache), choiceSourceCache);
	}

	public Map<String, OverriddenLeafSettings> getOidToOverriddenSettings() {
		return oidToOverriddenSettings;
	}

}
