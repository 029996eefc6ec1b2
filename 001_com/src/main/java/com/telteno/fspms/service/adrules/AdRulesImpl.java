/*
 * Stores Active Directory rules in the active_directory_rules table and keeps their logon
 * credentials in secure storage under a random id. A sync rule is linked to its AD container by
 * writing the container GUID into its target domain's domain_tree.external_reference. Domain
 * subtrees are matched throughout by node_path prefix. Setting a rule's reference, and clearing
 * references on delete, bumps domain revisions as the system user. Deleting or enabling a rule
 * ends by saving an Active Directory feature status event built from the enabled rules' success
 * and failure times.
 */
package com.telteno.fspms.service.adrules;

import static com.telteno.common.util.FCollections.entry;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.NotFoundException;
import com.telteno.fsa.ad.ldap.Credentials;
import com.telteno.fspms.api.adrules.AdRule;
import com.telteno.fspms.api.adrules.AdRules;
import com.telteno.fspms.api.adrules.DuplicateContainerException;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.monitoring.feature.FeatureEventType;
import com.telteno.fspms.api.monitoring.feature.FeatureStatusService;
import com.telteno.fspms.api.monitoring.feature.FeatureType;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.storage.CredentialParameters;
import com.telteno.fspms.service.storage.SecureStorage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("adRules")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class AdRulesImpl implements AdRules {
	private final DbOperations dbOperations;
	private final SecureStorage secureStorage;
	private final UnmanagedHostsStorage unmanagedHostsStorage;
	private final FeatureStatusService featureStatusService;
	private final DomainTree domainTree;

	public AdRulesImpl(
			DbOperations dbOperations,
			SecureStorage secureStorage,
			UnmanagedHostsStorage unmanagedHostsStorage,
			DomainTree domainTree,
			FeatureStatusService featureStatusService
	){
		this.domainTree = domainTree;
		this.dbOperations = Objects.requireNonNull(dbOperations);
		this.secureStorage = Objects.requireNonNull(secureStorage);
		this.unmanagedHostsStorage = Objects.requireNonNull(unmanagedHostsStorage);
		this.featureStatusService = featureStatusService;
	}

	@Override
	public Integer newRule(AdRule rule, Credentials credentials) throws DuplicateContainerException {
		// Each new rule gets a fresh random credential id, and the password goes only to secure
		// storage; the rule row holds just that id.
		final String credentialId = UUID.randomUUID().toString();
		secureStorage.saveOrUpdate(CredentialParameters.newCredentialsEntry(credentialId,
				credentials.getUsername(),
				new String(credentials.getPassword())));

		final SimpleJdbcInsertOperations insertRule =  dbOperations.createInsert()
				.withTableName("active_directory_rules")
				.usingGeneratedKeyColumns("id");
		final Map<String, Object> ruleRowMap = FCollections.asMap(
				entry("domain_controller", rule.getDomainController()),
				entry("credentials_id", credentialId),
				entry("container_path", rule.getContainerDn()),
				entry("container_guid", rule.getContainerGuid()),
				entry("target_domain_id", rule.getTargetDomainId()),
				entry("enabled", rule.isEnabled())
		);

		// The generated id comes back as a Number and is narrowed to int.
		Integer ruleId = insertRule.executeAndReturnKey(ruleRowMap).intValue();
		// Notification rules leave the domain tree untouched; every other rule claims its target
		// domain for the container.
		if (isSyncRule(rule)) {
			setDomainReferenceToAdContainerResolvingConflicts(rule);
		}
		return ruleId;
	}

	/**
	 * On a GUID clash the other holder is checked. If it lies outside every rule's subtree, all
	 * such hanging references are cleared and the update is retried once, and a second clash
	 * propagates. A clash with a domain still covered by a rule is rethrown at once.
	 */
	private void setDomainReferenceToAdContainerResolvingConflicts(AdRule rule) {
		try {
			setDomainReferenceToAdContainer(rule);
		} catch (DuplicateContainerException e) {
			if (isHanging(rule.getContainerGuid())) {
				removeHangingExternalReferences();
			} else {
				throw e;
			}
			setDomainReferenceToAdContainer(rule);
		}
	}

	// A reference is hanging when no rule targets the conflicting domain or any of its ancestors
	private boolean isHanging(final String externalReference) {
		String conflictNodePath = dbOperations.queryForObject("SELECT node_path FROM domain_tree WHERE external_reference = ?",
				String.class, externalReference);
		// The LIKE test is true when some rule target's node_path is a prefix of the conflicting
		// domain's path, so a rule on the domain itself or on any ancestor makes it not hanging.
		return dbOperations.queryForObject("SELECT NOT EXISTS(" +
						"SELECT 1 FROM active_directory_rules r JOIN domain_tree dt ON r.target_domain_id = dt.id AND ? LIKE CONCAT(dt.node_path, '%'))",
				Boolean.class, conflictNodePath);
	}

	private void setDomainReferenceToAdContainer(AdRule rule) {
		try {
			// A duplicate key here means another domain row already holds this GUID; it is
			// reported as DuplicateContainerException.
			dbOperations.update("UPDATE domain_tree SET external_reference = ? WHERE id = ?",
					rule.getContainerGuid(), rule.getTargetDomainId());
		} catch (DuplicateKeyException exception) {
			throw new DuplicateContainerException();
		}
		// Runs only after the update succeeded, and as the system user so the revision bump does
		// not depend on the caller's rights.
		AuthUtils.runAsSystemUser(() -> domainTree.updateRevision(rule.getTargetDomainId()));
	}

	private void removeHangingExternalReferences() {
		// Clears the reference on every domain whose node_path does not start with some rule
		// target's node_path, not just on the one in conflict.
		dbOperations.update("UPDATE domain_tree SET external_reference = NULL WHERE id NOT IN (" +
				"   SELECT id FROM (SELECT id, node_path FROM domain_tree) dt JOIN (SELECT node_path FROM domain_tree t JOIN active_directory_rules r ON t.id = r.target_domain_id) p" +
				"    ON dt.node_path LIKE CONCAT(p.node_path, '%'))");
	}

	private boolean isSyncRule(AdRule rule) {
		// Any rule not flagged as notification counts as a sync rule.
		return !rule.isNotificationRule();
	}

	public AdRule getRule(int ruleId) throws NotFoundException {
		try {
			return dbOperations.queryForObject("SELECT * FROM active_directory_rules WHERE id = ?",
				this::syncRulesMapper, ruleId);
		} catch (EmptyResultDataAccessException ex) {
			// A missing rule id becomes NotFoundException instead of a Spring data exception.
			throw new NotFoundException();
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<AdRule> getRules() {
		return dbOperations.query("SELECT * FROM active_directory_rules", (RowMapper<AdRule>) this::syncRulesMapper);
	}

	private AdRule syncRulesMapper(ResultSet rs, int rowNum) throws SQLException {
		return new AdRule(rs.getInt("id"),
				rs.getString("domain_controller"), rs.getString("credentials_id"),
				rs.getString("container_path"), rs.getString("container_guid"),
				(Long) rs.getObject("target_domain_id"),
				rs.getBoolean("enabled"),
				rs.getLong("last_successful_execution_time"),
				rs.getLong("previous_execution_failed")
		);
	}

	@Override
	public void deleteRule(int ruleId) {
		// The target and, below, the credential id are read before the row is deleted, because
		// both lookups query that row; reversing the order would leave stale references and
		// credentials behind.
		Long domainId = getCurrentTargetDomainId(ruleId);
		if (domainId != null) {
			cleanExternalReferencesForSubtree(domainId);
		}
		unmanagedHostsStorage.deleteRuleOwnedHosts(ruleId);
		removeRuleCredentialsFromSecureStorage(ruleId);
		dbOperations.update("DELETE FROM active_directory_rules WHERE id = ?", ruleId);
		// Saved after the delete so the status reflects only the remaining rules.
		saveStatusEvent();
	}

	private Long getCurrentTargetDomainId(int ruleId) {
		try {
			return dbOperations.queryForObject("SELECT target_domain_id FROM active_directory_rules WHERE id = ?",
					Long.class, ruleId);
		} catch (EmptyResultDataAccessException ex) {
			// Null both for an unknown rule and, through the caller's check, for a rule without a
			// target.
			return null;
		}
	}

	private void cleanExternalReferencesForSubtree(Long domainId) {
		getOptionalNodePath(domainId).ifPresent(nodePath -> {
			// Clears references on the target domain and all its descendant DOM nodes by path
			// prefix, then bumps their revisions. If the domain row no longer exists, nothing
			// happens.
			dbOperations.update("UPDATE domain_tree SET external_reference = NULL WHERE node_type = 'DOM' AND node_path LIKE CONCAT(?, '%')",
					nodePath);
			AuthUtils.runAsSystemUser(() -> domainTree.updateRevisionRecursively(domainId));
		});
	}

	@Override
	@Transactional(readOnly = true)
	public Set<Long> getSynchronizedSubtreeRoots() {
		String userDomainNodePath = AuthUtils.getAuthenticatedUserNodePath(dbOperations);
		Set<Long> domainIds = new HashSet<>();
		// Collects targets of rules lying inside the caller's own subtree.
		dbOperations.query("SELECT r.target_domain_id FROM active_directory_rules r JOIN domain_tree dt ON r.target_domain_id = dt.id WHERE dt.node_path LIKE CONCAT(?, '%')",
		(RowCallbackHandler) rs -> domainIds.add(rs.getLong("target_domain_id")), userDomainNodePath);
		// A user whose domain sits below a rule target gets their own domain added as a root,
		// since the real root lies outside their view.
		if (userDomainIsSyncSubTreeChild(userDomainNodePath)) {
			domainIds.add(AuthUtils.getAuthenticatedUserDomainId(dbOperations));
		}
		return domainIds;
	}

	private boolean userDomainIsSyncSubTreeChild(String userDomainNodePath) {
		final List<Long> ascendantIds = NodePathUtils.extractAscendantIdsAsList(userDomainNodePath);
		int parentRulesCount = dbOperations.getNamedParameterJdbcOperations().queryForObject(
				"SELECT COUNT(1) FROM active_directory_rules WHERE target_domain_id IN (:ascendantIds)",
				FCollections.asMap(entry("ascendantIds", FCollections.normalizeNullOrEmptyToNull(ascendantIds))),
				Integer.class
		);
		// True when at least one ancestor of the user's domain is a rule target.
		return parentRulesCount > 0;
	}

	@Override
	public void changeCredentials(int ruleId, Credentials credentials) {
		String credentialId = getCredentialId(ruleId);
		// Does nothing for an unknown rule. If the storage entry is gone, a new one is built under
		// the same id, so the rule row needs no change.
		if (credentialId != null) {
			Map<String, Object> entry;
			try {
				entry = secureStorage.getEntry(credentialId);
			} catch (NotFoundException ignored) {
				entry = new HashMap<>();
			}
			CredentialParameters.setParameter(entry, CredentialParameters.ID, credentialId);
			CredentialParameters.setParameter(entry, CredentialParameters.USERNAME, credentials.getUsername());
			CredentialParameters.setParameter(entry, CredentialParameters.PASSWORD, new String(credentials.getPassword()));
			secureStorage.saveOrUpdate(entry);
		}
	}

	@Override
	public void enableRule(int ruleId, boolean isEnabled) {
		// The status event is saved after the flag change so it counts the new set of enabled
		// rules.
		dbOperations.update("UPDATE active_directory_rules SET enabled = ? WHERE id = ?", isEnabled, ruleId);
		saveStatusEvent();
	}

	public void setRuleExecutionSuccess(int ruleId, long time) {
		// Zeroing the failure time makes saveStatusEvent count the rule as successful; this method
		// does not itself save a status event.
		dbOperations.update("UPDATE active_directory_rules SET last_successful_execution_time = ?, previous_execution_failed = 0 WHERE id = ? ",
				time, ruleId);
	}

	public void setRuleExecutionFailure(int ruleId, long time) {
		// Stores the failure time and keeps the last success time. For example, a success at 100
		// and then a failure at 150 reads as failed until the next success resets the failure time
		// to 0.
		dbOperations.update("UPDATE active_directory_rules SET previous_execution_failed = ? WHERE id = ? ",
				time, ruleId);
	}

	/**
	 * Returns ids of other rules whose target's node_path is a prefix of this rule's target path,
	 * so rules on the same domain or on any ancestor count. Notification rules and targets missing
	 * from domain_tree give an empty list.
	 */
	public List<Integer> getOverridingRules(AdRule rule) {
		List<Integer> overridingRules = new ArrayList<>();
		if (!rule.isNotificationRule()) {
			getOptionalNodePath(rule.getTargetDomainId())
					.ifPresent(thisTarget -> dbOperations.query("SELECT rules.id, domains.node_path " +
							"FROM active_directory_rules rules JOIN domain_tree domains ON domains.id = rules.target_domain_id " +
							"WHERE rules.id != ?", (RowCallbackHandler) rs -> {
						String anotherTarget = rs.getString(2);
						if (thisTarget.startsWith(anotherTarget)) {
							overridingRules.add(rs.getInt(1));
						}
					}, rule.getRuleId())
					);
		}
		return overridingRules;
	}

	private Optional<String> getOptionalNodePath(Long domainId) {
		try {
			return Optional.of(dbOperations.queryForObject("SELECT node_path FROM domain_tree WHERE id = ?",
					String.class, domainId));
		} catch (EmptyResultDataAccessException e) {
			return Optional.empty();
		}
	}

	private void removeRuleCredentialsFromSecureStorage(int ruleId) {
		String credentialId = getCredentialId(ruleId);
		if (credentialId != null) {
			try {
				// An entry already missing from storage is ignored, so deletion proceeds.
				secureStorage.removeEntry(credentialId);
			} catch (NotFoundException ignored) {
			}
		}
	}

	private String getCredentialId(int ruleId) {
		String credentialId;
		try {
			credentialId = dbOperations.queryForObject(
					"SELECT credentials_id FROM active_directory_rules WHERE id =?",
					String.class,
					ruleId);
		} catch (DataAccessException ignored) {
			credentialId = null;
		}
		return credentialId;
	}

	public void saveStatusEvent() {

		// Only enabled rules count; with none, the feature is reported as disabled.
		List<AdRule> rules = getRules().stream().filter(AdRule::isEnabled).collect(Collectors.toList());

		if (rules.isEmpty()) {
			featureStatusService.saveEvent(FeatureType.ACTIVE_DIRECTORY, FeatureEventType.DISABLED);
			return;
		}

		// A rule is successful when its last success is not older than its last failure. A rule
		// that never ran has both at 0 and so counts as successful. Each enabled rule lands in
		// exactly one of the two sets, which are sent as JSON arrays.
		Set<Integer> successRulesIds = rules.stream().filter(adRule -> adRule.getLastSuccessfulExecutionTime() >= adRule.getPreviousExecutionFailed()).map(AdRule::getRuleId).collect(Collectors.toSet());
		Set<Integer> failedRulesIds = rules.stream().filter(adRule -> adRule.getLastSuccessfulExecutionTime() < adRule.getPreviousExecutionFailed()).map(AdRule::getRuleId).collect(Collectors.toSet());

		Map<String, String> attributes = new HashMap<>();
		attributes.put("success", JsonUtils.toJson(successRulesIds));
		attributes.put("failed", JsonUtils.toJson(failedRulesIds));

		featureStatusService.saveEvent(FeatureType.ACTIVE_DIRECTORY, FeatureEventType.AD_RULES_EXECUTED, attributes);
	}
}
