package com.telteno.fspms.api.policy;

import com.telteno.common.monitoring.Monitored;
import com.telteno.common.util.AlreadyExistsException;
import com.telteno.fspms.api.domain.Domain;
import com.telteno.fspms.api.security.UserOwnsDomains;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.annotation.Secured;

@Monitored
public interface Policies {

	/**
	 * Only internal callers may register the listener.
	 */
	@Secured("ROLE_INTERNAL_USER")
	void addHostPoliciesModifiedListener(HostPoliciesModifiedEvenListener listener);

	/**
	 * See {@link DomainPolicies#isEmptyDefaultOrInherited()} to find out if there
	 * are any policies at this domain.
	 *
	 * @return {@link DomainPolicies} or {@link DomainPolicies#EMPTY}
	 */
	DomainPolicies getDomainPolicies(@UserOwnsDomains long domainId);

	@Secured("ROLE_ADMIN")
	Map<String, String> getAllProfileNames();

	Map<String, OverriddenLeafSettings> getOverriddenPolicies(String... oids);

	/**
	 * Modifications are kept as uncommitted changes until distribute(), or are dropped by
	 * discard().
	 */
	@Secured("ROLE_ADMIN")
	void setSettingValue(@UserOwnsDomains long domainId, String oid, String value);

	@Secured("ROLE_ADMIN")
	void setLockedOnClient(@UserOwnsDomains long domainId, String oid, boolean lockedOnClient);

	@Secured("ROLE_ADMIN")
	void setLockedOnClient(@UserOwnsDomains long domainId, List<String> oids, boolean lockedOnClient);

	@Secured("ROLE_ADMIN")
	void setSettingNote(@UserOwnsDomains long domainId, String oid, String note);

	/**
	 * Each map is keyed by OID, and tableRows gives the full row list per table.
	 */
	@Secured("ROLE_ADMIN")
	void importPolicies(@UserOwnsDomains long domainId, Map<String, String> settingValues,
			Map<String, Boolean> lockedOnClients, Map<String, String> notes,
			Map<String, List<PolicyTableRow>> tableRows);

	/**
	 * Resets a setting or a table
	 */
	@Secured("ROLE_ADMIN")
	void reset(@UserOwnsDomains long domainId, String oid);

	/**
	 * Resets values of all sub-tree settings. Should be used with caution.
	 */
	@Secured("ROLE_ADMIN")
	void resetRecursively(@UserOwnsDomains long domainId, String oid);

	/**
	 * reset value of a setting, keeps current lockedOnClient value of a setting
	 * (does not empty lockedOnClient)
	 */
	@Secured("ROLE_ADMIN")
	void resetValue(@UserOwnsDomains long domainId, String oid);

	/**
	 * reset lockedOnClient of a setting, keeps current value of a setting (does not
	 * empty setting's value)
	 */
	@Secured("ROLE_ADMIN")
	void resetLockedOnClient(@UserOwnsDomains long domainId, String oid);

	/**
	 * Reset a setting/table note. It is possible to reset setting/table note even
	 * if the setting/table value is inherited.
	 */
	@Secured("ROLE_ADMIN")
	void resetNote(@UserOwnsDomains long domainId, String oid);

	/**
	 * Counterpart of reset for a single setting; forceRecursively does the same for a subtree.
	 */
	@Secured("ROLE_ADMIN")
	void force(@UserOwnsDomains long domainId, String oid);

	/**
	 * Force values of all sub-tree settings.
	 */
	@Secured("ROLE_ADMIN")
	void forceRecursively(@UserOwnsDomains long domainId, String oid);

	/**
	 * Throws AlreadyExistsException when a row key already exists in the table at this domain.
	 */
	@Secured("ROLE_ADMIN")
	void addTableRows(@UserOwnsDomains long domainId, String oid, PolicyTableRow... rows) throws AlreadyExistsException;

	long getDbRowId(@UserOwnsDomains long domainId, String oid, String rowKey);

	/**
	 * rowKeys names the existing rows to replace; a new key that clashes with another row raises
	 * AlreadyExistsException.
	 */
	@Secured("ROLE_ADMIN")
	void updateTableRows(@UserOwnsDomains long domainId, String oid, Collection<String> rowKeys,
			PolicyTableRow... rows) throws AlreadyExistsException;

	@Secured("ROLE_ADMIN")
	void resetTableRows(@UserOwnsDomains long domainId, String oid, String... rowKeys);

	@Secured("ROLE_ADMIN")
	void forceTableRows(@UserOwnsDomains long domainId, String oid, String... rowKeys);

	/**
	 * Commits pending changes; it can fail validation, in which case PolicyValidationException is
	 * raised.
	 */
	@Secured("ROLE_ADMIN")
	void distribute() throws PolicyValidationException;

	/**
	 * Runs the same checks as distribute() without committing.
	 */
	@Secured("ROLE_ADMIN")
	void validateChangedPolicies() throws PolicyValidationException;

	@Secured("ROLE_ADMIN")
	void discard();

	/**
	 * Get domains which have got new uncommitted policies since last distributing
	 * policies.
	 *
	 * @return Returns ids of domains whose policies have been changed.
	 */
	Set<Long> getDomainsWithModifiedPolicies();

	/**
	 * Get domains which have got new uncommitted policies since last distributing
	 * policies.
	 *
	 * @return Returns domains whose policies have been changed.
	 */
	Set<Domain> getDomainsWithChangedPolicies();

	/**
	 * Get domains which have got new uncommitted policy notes since last
	 * distributing policy notes.
	 *
	 * @return Returns domains whose policy notes have been changed.
	 */
	Set<Domain> getDomainsWithChangedNotes();

	/**
	 * If version of the MIB is provided this method return all policies at given
	 * domain with given MIB version. If clientMibVersion is not provided all
	 * policies at given domain are returned.
	 *
	 * @param clientMibVersion is optional
	 * @return exported policies.
	 */
	@Secured("ROLE_INTERNAL_USER")
	PolicyExport exportPolicy(Domain domain, String clientMibVersion);
}
