/*
 * Holds, for one MIB setting, the overrides made at each domain, keyed by domain id: value,
 * locked-on-client flag, note, audit item and table rows. Value, lock and note lookups walk from
 * the given domain upward and return the first override found, so the nearest ancestor wins. The
 * inherited checks and the audit and table-row getters look at the given domain only. When a
 * domain has no parent object, the next ancestor id comes from the root path parsed in the
 * constructor.
 */
package com.telteno.fspms.api.policy;

import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.Domain;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects overridden values of a single setting/leaf for each domain of the
 * hierarchical view.
 */
public final class OverriddenLeafSettings implements Serializable {

	private static final long serialVersionUID = -7876829570475513529L;

	/**
	 * Domain ids ordered from the top down. For "1/5/9", domain 9 climbs to 5, then 1, then stops.
	 */
	private final List<Long> rootPath;

	private Map<Long, String> settingValueOverrides;
	private Map<Long, Boolean> lockedOnClientOverrides;
	private Map<Long, SettingNote> settingNoteOverrides;
	private Map<Long, PolicyAuditItem> policyAuditItems;
	private Map<Long, Map<String, List<String>>> tableRowOverrides;

	@VisibleForTesting
	public OverriddenLeafSettings() {
		this(null);
	}

	public OverriddenLeafSettings(String rootNodePath) {
		// A blank path gives an empty list, so the path fallback never finds a parent. A segment
		// that is not a number throws NumberFormatException.
		this.rootPath = StringUtils.isBlank(rootNodePath)
				? Collections.emptyList()
				: Stream.of(rootNodePath.split("/"))
						.map(Long::parseLong)
						.collect(Collectors.toList());

		this.settingValueOverrides = new HashMap<>();
		this.lockedOnClientOverrides = new HashMap<>();
		this.settingNoteOverrides = new HashMap<>();
		this.policyAuditItems = new HashMap<>();
		this.tableRowOverrides = new HashMap<>();
	}

	public void setSettingValueOverrides(Map<Long, String> overrides) {
		// Null becomes an empty map so lookups never meet null. A non-null argument is stored as
		// the caller's own map object.
		this.settingValueOverrides = overrides != null ? overrides : new HashMap<>();
	}

	public void setLockedOnClientOverrides(Map<Long, Boolean> overrides) {
		this.lockedOnClientOverrides = overrides != null ? overrides : new HashMap<>();
	}

	public void setSettingNoteOverrides(Map<Long, SettingNote> overrides) {
		this.settingNoteOverrides = overrides != null ? overrides : new HashMap<>();
	}

	public void setPolicyAuditItems(Map<Long, PolicyAuditItem> auditItems) {
		this.policyAuditItems = auditItems != null ? auditItems : new HashMap<>();
	}

	public void setTableRowOverrides(Map<Long, Map<String, List<String>>> overrides) {
		this.tableRowOverrides = overrides != null ? overrides : new HashMap<>();
	}

	public String getSettingValue(Domain domain) {
		while (domain != null) {
			String value = settingValueOverrides.get(domain.getId());
			if (value != null) {
				return value;
			}
			domain = getParent(domain);
		}

		return null;
	}

	public Optional<SettingNote> getSettingNote(Domain domain) {
		while (domain != null) {
			SettingNote value = settingNoteOverrides.get(domain.getId());
			if (value != null) {
				return Optional.of(value);
			}
			domain = getParent(domain);
		}

		return Optional.empty();
	}

	public Optional<PolicyAuditItem> getPolicyAuditItem(Domain domain) {
		// Only the given domain is checked; audit items are not inherited from ancestors.
		return Optional.ofNullable(policyAuditItems.get(domain.getId()));
	}

	public boolean isValueInherited(Domain domain) {
		Long domainId = domain.getId();
		// A setting counts as overridden here if either a plain value or table rows were set for
		// this exact domain.
		return !settingValueOverrides.containsKey(domainId) && !tableRowOverrides.containsKey(domainId);
	}

	public boolean isLockedOnClientInherited(Domain domain) {
		return !lockedOnClientOverrides.containsKey(domain.getId());
	}

	public boolean isSettingNoteInherited(Domain domain) {
		return !settingNoteOverrides.containsKey(domain.getId());
	}

	/**
	 * Returns null, not false, when no domain in the chain sets the flag. This lets the caller
	 * fall back to the MIB default.
	 */
	public Boolean isLockedOnClient(Domain domain) {
		while (domain != null) {
			Boolean value = lockedOnClientOverrides.get(domain.getId());
			if (value != null) {
				return value;
			}
			domain = getParent(domain);
		}

		return null;
	}

	private Domain getParent(Domain domain) {
		return Optional.ofNullable(domain.getParent()).orElseGet(() -> {
			// indexOf compares boxed ids by equals. Index 0, the top of the path, or -1, an id not
			// in the path, yields null and ends the upward walk.
			int indexInPath = rootPath.indexOf(domain.getId());
			return indexInPath > 0 ? CompositeDomain.compositeDomain().id(rootPath.get(indexInPath - 1)).build() : null;
		});
	}

	public Map<String, List<String>> getTableRowOverrides(Domain domain) {
		// Returns null when this domain has no row overrides.
		return tableRowOverrides.get(domain.getId());
	}

	/**
	 * True only when no domain at all has row overrides.
	 */
	public boolean isTableRowOverridesEmpty() {
		return tableRowOverrides.isEmpty();
	}

	public Map<Long, String> getSettingValueOverrides() {
		return settingValueOverrides;
	}

	public Map<Long, Map<String, List<String>>> getTableRowOverrides() {
		return tableRowOverrides;
	}

	public Map<Long, Boolean> getLockedOnClientOverrides() {
		return lockedOnClientOverrides;
	}

	public Map<Long, SettingNote> getSettingNoteOverrides() {
		return settingNoteOverrides;
	}

}
