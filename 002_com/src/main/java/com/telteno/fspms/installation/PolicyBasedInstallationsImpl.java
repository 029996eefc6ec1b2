/*
 * Manages installation-package operations that are stored as rows of a policy table, and reports
 * how far each operation has got on hosts. addOperation runs in one transaction: it reads the
 * package name, saves the package config, inserts a policy table row under a fixed OID and inserts
 * the operation. It then rewrites that row's index and values using the new operation id. The
 * status methods each run a read transaction. They join operations with the domain tree, per-host
 * operation results and reported product versions, and sort each host or operation into one of
 * four HostOperationStatus outcomes. The constructor also registers the object as a row filter
 * factory, so createRowFilter limits which of these rows a host sees: operations whose target
 * version it reports, or operations with no target version.
 */
package com.telteno.fspms.installation;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;
import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IniFile;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspm.policy.file.PolicyTableRowFilter;
import com.telteno.fspms.api.installation.HostOperationStatus;
import com.telteno.fspms.api.installation.InstallationOperationType;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.installation.OperationNotFoundException;
import com.telteno.fspms.api.installation.OperationStatus;
import com.telteno.fspms.api.installation.OperationStatusInfo;
import com.telteno.fspms.api.installation.OperationStatusSummary;
import com.telteno.fspms.api.installation.PolicyBasedInstallations;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductVersion;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyFileGenerationException;
import com.telteno.fspms.api.policy.PolicyTableRowFilterFactory;
import com.telteno.fspms.api.users.Users;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.telteno.fspms.policy.DbPolicyUtils;
import com.telteno.fspms.users.BuiltinUser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class PolicyBasedInstallationsImpl implements PolicyBasedInstallations, PolicyTableRowFilterFactory {
	private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

	/**
	 * Provides transactions, JDBC templates, inserts and domain-tree lookups; every query in this
	 * class goes through it.
	 */
	private final DbOperations dbOperations;
	
	/**
	 * Used only to build the InstallationPackageConfigPersistor when saving a config.
	 */
	private final ManagementKeys managementKeys;
	
	/**
	 * Used once in the constructor to register this object as a row filter factory, and passed to
	 * the config persistor.
	 */
	private final Policies policies;
	/**
	 * Maps OID strings to numeric ids and back. Writes call registerNewOids; reads call
	 * mapOidToId, and a null id there makes the status methods return an empty map.
	 */
	private final OidDictionary oidDictionary;
	
	@Inject
	public PolicyBasedInstallationsImpl(
			DbOperations dbOperations,
			Policies policies,
			ManagementKeys managementKeys,
			OidDictionary oidDictionary) {
		this.dbOperations = dbOperations;
		this.policies = policies;
		this.managementKeys = managementKeys;
		this.oidDictionary = oidDictionary;
		
		// The current authentication is saved and replaced by a token with the internal user role
		// for the registration call. The finally block restores it, so the thread's security
		// context is left as it was even when registration throws.
		Authentication oldAuthentication = SecurityContextHolder.getContext().getAuthentication();
		try {
			SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("fspms", "", Users.INTERNAL_USER_ROLE));
			// Rows under this OID are filtered per domain through createRowFilter.
			// addOperationInTransaction and the status queries use the same OID literal, so the
			// strings must stay identical.
			policies.addPolicyTableRowFilterFactory("1.3.6.1.4.1.2213.11.3.20.1.1", this);
		} finally {
			SecurityContextHolder.getContext().setAuthentication(oldAuthentication);
		}
	}
	
	@Override
	public long addOperation(final long domainId, final InstallationPackageConfig config, final ProductVersion targetProductVersion) throws InstallationPackageNotFoundException {
		// A null config fails before any transaction is started.
		AssertUtils.checkParamIsNotNull(config);

		try {
			// A transaction callback cannot throw checked exceptions.
			// InstallationPackageNotFoundException therefore leaves it wrapped in
			// CheckedExceptionWrapper, and PolicyFileGenerationException leaves it wrapped in a
			// RuntimeException.
			return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<>(logger, "adding operation", new TransactionCallback<Long>() {
				@Override
				public Long doInTransaction(TransactionStatus status) {
					try {
						// Looked up first, so a missing package stops the call before the config
						// or any row is written.
						String packageName = queryPackageName(config.getPackageId());
						
						InstallationPackageConfigPersistor configPersistor = 
								new InstallationPackageConfigPersistor(
										dbOperations, policies,
										managementKeys, config);

						// The config must be saved before the operation rows. The operation stores
						// config.getId() as config_id, and updatePolicyTableRow reads the package
						// header that the persistor produces.
						configPersistor.savePackageConfigInTransaction();
						
						return PolicyBasedInstallationsImpl.this.addOperationInTransaction(
								domainId, config, configPersistor.getPackageHeader(), packageName, targetProductVersion);
					
					} catch (InstallationPackageNotFoundException e) {
						throw new CheckedExceptionWrapper(e);
						
					} catch (PolicyFileGenerationException e) {
						throw new RuntimeException(e);
					}
				}
			}));
			
		} catch (CheckedExceptionWrapper e) {
			// Only the package-not-found case is turned back into the declared checked exception;
			// any other wrapped exception is rethrown unchanged.
			e.rethrowIfIs(InstallationPackageNotFoundException.class);
			throw e;
		}
	}
	
	private String queryPackageName(long packageId) throws InstallationPackageNotFoundException {
		try {
			// queryForObject raises IncorrectResultSizeDataAccessException both when no row
			// matches and when several rows match, and both cases become
			// InstallationPackageNotFoundException.
			return dbOperations.queryForObject("SELECT name FROM packages WHERE id = ?",
					String.class, new Object[]{LongUtils.asLong(packageId)});
		} catch (IncorrectResultSizeDataAccessException e) {
			throw new InstallationPackageNotFoundException();
		}
	}
	
	/**
	 * Add a policy table row for the installation package operation and save the operation itself.
	 */
	private Long addOperationInTransaction(
			long domainId, InstallationPackageConfig config, IniFile packageHeaderFile,
			String packageName, ProductVersion targetProductVersion) {
		
		Long domainIdObj = LongUtils.asLong(domainId);
		// Cache domain tree path
		dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true);
		
		Gson gson = new Gson();
		// The row is first indexed by the config id because the operation id does not exist yet.
		// updatePolicyTableRow replaces this index once the operation has been inserted.
		List<String> tempIndexValues = DbPolicyUtils.serializeIndexesToJson(gson, FCollections.asSet(Arrays.asList(config.getId().toString())));
		// registerNewOids returns a map keyed by OID string, so the id is read back using the same
		// literal.
		Integer oidId = oidDictionary.registerNewOids(Arrays.asList("1.3.6.1.4.1.2213.11.3.20.1.1")).get("1.3.6.1.4.1.2213.11.3.20.1.1");

		// Insert table row
		final Long policyRowId = dbOperations.createInsert()
				.withTableName("policy_table_rows")
				.usingGeneratedKeyColumns("id")
				.executeAndReturnKey(FCollections.asMap(
						FCollections.entry("domain_id", domainIdObj),
						FCollections.entry("oid_id", oidId),
						FCollections.entry("user_id", AuthUtils.getAuthenticatedUserId(dbOperations)),
						FCollections.entry("index_fields", tempIndexValues)));

		// A mutable copy is made so that the optional target-version columns can be added below.
		Map<String, Object> args = new HashMap<>(FCollections.asMap(
				FCollections.entry("operation_type", IntegerUtils.asInteger(config.getOperationType().getId())),
				FCollections.entry("config_id", config.getId()),
				FCollections.entry("policy_table_row_id", policyRowId)));
		
		// Without a target version these two columns are left out of the insert.
		// getApplicableOperations then offers the operation to every host under the start domain.
		if (targetProductVersion != null) {
			String productVersionOid = targetProductVersion.getProduct().getVersionOid().getFullCode();
			// The product's version OID is registered so its numeric id can be stored. Hosts are
			// later matched on this id together with the version string.
			Integer productVersionOidId = oidDictionary.registerNewOids(FCollections.asSet(productVersionOid)).get(productVersionOid);
			args.put("target_product_version_oid_id", productVersionOidId);
			args.put("target_product_version", targetProductVersion.getVersion());
		}
		
		// Insert into installation_operations
		final Long operationId = dbOperations.createInsert()
			.withTableName("installation_operations")
			.usingGeneratedKeyColumns("id")
			.executeAndReturnKey(args);

		// Update the table row with data that depends on the operation id
		updatePolicyTableRow(gson, operationId, packageHeaderFile, policyRowId, packageName);
		
		return operationId;
	}
	
	/**
	 * Replaces the row's temporary config-id index with the operation id. It stores three value
	 * fields: the jar name, an empty string, and the ID from the General section of the package
	 * header.
	 */
	private void updatePolicyTableRow(Gson gson, Long operationId, IniFile packageHdrFile, Long policyTableRowId, String packageName) {
		String operationIdStr = operationId.toString();
		// Example: for package "my app (v2).JAR" and operation 42, the extension is cut, the space
		// and brackets are dropped, and the jar name is myappv2_42.jar.
		String jarName = getSafePackageName(removeExtensionIfAny(packageName)) + '_' + operationIdStr + ".jar";
		String packageId = packageHdrFile.getString("General", "ID");
		
		List<String> values = Arrays.asList(jarName, "", packageId);
		
		dbOperations.getNamedParameterJdbcOperations().update("UPDATE policy_table_rows SET index_fields = :indexes, value_fields = :values WHERE id = :id",
				FCollections.asMap(
						FCollections.entry("indexes", DbPolicyUtils.serializeIndexesToJson(gson, FCollections.asSet(Arrays.asList(operationIdStr)))),
						FCollections.entry("values", DbPolicyUtils.serializeStrings(gson, values)),
						FCollections.entry("id", policyTableRowId)));
	}

	/**
	 * The suffix check ignores case, but the cut keeps the original case, so MyPkg.JAR becomes
	 * MyPkg. A name with neither suffix is returned unchanged.
	 */
	private String removeExtensionIfAny(String packageName) {
		String lowerCasePackageName = StringUtils.toLowerCase(packageName);
		if (lowerCasePackageName.endsWith(".jar")) {
			return packageName.substring(0, packageName.length() - ".jar".length());
		} else if (lowerCasePackageName.endsWith(".fsfix")) {
			return packageName.substring(0, packageName.length() - ".fsfix".length());
		}
		return packageName;
	}

	/**
	 * Drops every character that URLEncoder would change, plus '*', which URLEncoder leaves as is.
	 * The loop walks the original characters while replace removes all copies, so later repeats of
	 * a removed character simply match nothing.
	 */
	private String getSafePackageName(String packageName) {
		try {
			for (char ch : packageName.toCharArray()) {
				String s = String.valueOf(ch);
				if (ch == '*' || needsUrlEncoding(s)) {
					packageName = packageName.replace(s, "");
				}
			}
			return packageName;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A character needs encoding when its encoded form differs: 'a' encodes to itself, while a
	 * space becomes '+' and '(' becomes %28. UTF-8 is always supported by the platform, so the
	 * checked exception is never actually raised here.
	 */
	private boolean needsUrlEncoding(String original) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(original, "UTF-8");
		return !original.equals(encoded);
	}

	@Override
	public Map<Long, OperationStatusSummary> getOperationsStatusSummary(final long domainId) {
		
		final Long domainIdObj = LongUtils.asLong(domainId);
		
		return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<>(logger,
				"querying operations status summary", new TransactionCallback<Map<Long, OperationStatusSummary>>() {
			@Override
			public Map<Long, OperationStatusSummary> doInTransaction(TransactionStatus status) {
				// Policy rows get their oid_id from registering this same OID, so if it has no id,
				// no row can reference it and the query is skipped.
				final Integer startTableOidId = oidDictionary.mapOidToId("1.3.6.1.4.1.2213.11.3.20.1.1");
				if (startTableOidId == null)
					return Collections.emptyMap();
				
				String nodePath = dbOperations.getDomainNodePaths(FCollections.asSet(domainIdObj), true).get(domainIdObj);
				// Drops the path's last character and turns each '/' into ', ' so the path's ids
				// form the IN list of ancestor domains; a path of the form 1/5/9/ yields 1, 5, 9.
				String ascendantIds = nodePath.substring(0, nodePath.length() - 1).replaceAll("/", ", ");
				
				final Map<Long, OperationStatusSummary> operationIdToStatusMap = new HashMap<>();
				
				// The five bind values follow the placeholders in order: the built-in user id for
				// distributed, the node path as LIKE prefix, the OID id, and then the two allowed
				// owners, the built-in user and the caller.
				final Long currentUserId = AuthUtils.getAuthenticatedUserId(dbOperations);
				
				// Per operation, counts the hosts under the domain whose result is in progress,
				// succeeded or failed. Operations are those on this domain or an ancestor that
				// belong to the built-in user or the caller. A host is in progress when it has no
				// result yet and either reports the target version or the operation has no target.
				dbOperations.getJdbcOperations().query(
						"SELECT installation_operations.id AS operation_id, operation_type, target_product_version_oid_id, " +
						"target_product_version, user_id = ? AS distributed, policy_table_rows.domain_id AS start_domain_id, " +
						"product_oid, product_name_default, product_version, packages.name as package_name, " +
						"COUNT (CASE WHEN operations_status.successful IS NULL AND host_identity IS NOT NULL AND " +
						"(status.value IS NOT NULL OR target_product_version IS NULL) THEN 1 ELSE NULL END) AS in_progress_count, " +
						"COUNT (CASE WHEN operations_status.successful = true  THEN 1 ELSE NULL END) AS success_count, " +
						"COUNT (CASE WHEN operations_status.successful = false THEN 1 ELSE NULL END) AS failure_count " +
						"FROM policy_table_rows JOIN installation_operations ON policy_table_row_id = policy_table_rows.id " +
						"JOIN package_configs ON config_id = package_configs.id " +
						"JOIN packages ON package_id = packages.id " +
						"LEFT JOIN domain_tree ON (domain_tree.node_path LIKE CONCAT (?, '%')) AND host_identity IS NOT NULL " +
						"LEFT JOIN status ON status.domain_id = domain_tree.id AND status.oid_id = target_product_version_oid_id " +
						"AND status.value = target_product_version LEFT JOIN operations_status ON installation_operations.id = " +
						"operations_status.operation_id AND domain_tree.id = operations_status.domain_id " +
						"WHERE policy_table_rows.oid_id = ? AND user_id IN (?,?) AND policy_table_rows.domain_id IN (" + ascendantIds + ") " +
						"GROUP BY operation_id, operation_type", new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						// The GROUP BY starts with operation_id, so each operation fills exactly
						// one map entry.
						Long operationId = (Long) rs.getObject("operation_id");
						InstallationOperationType operationType = InstallationOperationType.
								getInstallationOperationTypeById(rs.getInt("operation_type"));
						int successCount = rs.getInt("success_count");
						int failureCount = rs.getInt("failure_count");
						int inProgressCount = rs.getInt("in_progress_count");
						boolean distributed = rs.getBoolean("distributed");
						String productOid = rs.getString("product_oid");
						String productNameDefault = rs.getString("product_name_default");
						String productVersion = rs.getString("product_version");
						Long domainId = (Long) rs.getObject("start_domain_id");
						String packageName = rs.getString("package_name");
						// This overload returns null when the operation has no target version.
						ProductVersion targetProductVersion = buildProductVersion((Integer) rs.getObject("target_product_version_oid_id"),
								rs.getString("target_product_version"));
						
						OperationStatusInfo statusInfo = new OperationStatusInfo(packageName, domainId, distributed, targetProductVersion,
								productOid, productNameDefault, productVersion, operationType);
						OperationStatusSummary summary = new OperationStatusSummary(statusInfo, successCount, failureCount, inProgressCount);
						operationIdToStatusMap.put(operationId, summary);
					}}, BuiltinUser.FSPMS.getUserId(), nodePath, startTableOidId, BuiltinUser.FSPMS.getUserId(), currentUserId);
				
				return operationIdToStatusMap;
			}
		}));
	}
	
	@Override
	public OperationStatus getOperationStatusOnHosts(final long operationId) throws OperationNotFoundException {
		try {
			return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<>(logger,
					"querying operation status on hosts", new TransactionCallback<OperationStatus>() {
				@Override
				public OperationStatus doInTransaction(TransactionStatus status) {
					try {
						return getHostsOperationStatus(operationId);
					} catch (OperationNotFoundException e) {
						// Same wrapping pattern as addOperation, so OperationNotFoundException can
						// cross the callback.
						throw new CheckedExceptionWrapper(e);
					}
				}
			}));
			
		} catch (CheckedExceptionWrapper e) {
			e.rethrowIfIs(OperationNotFoundException.class);
			throw e;
		}
	}
	
	private OperationStatus getHostsOperationStatus(long operationId) throws OperationNotFoundException {
		Long operationIdObj = LongUtils.asLong(operationId);
		
		// Read first, so an unknown or inaccessible operation throws before the host query runs.
		Map<String, Object> operationProperties = getOperationProperties(operationIdObj);
		
		long startDomainId = (Long) operationProperties.get("start_domain_id");
		String startDomainNodePath = (String) operationProperties.get("start_domain_node_path");

		final Gson gson = new Gson();
		final Map<Long, HostOperationStatus> domainIdToStatusMap = new HashMap<>();
		// Lists the hosts under the start domain's path, each with its result for this operation
		// and its reported value for the target version OID. AND binds tighter than OR in the
		// WHERE clause. A host is kept if it has a result row, or if the operation has a target
		// version that the host does not report.
		dbOperations.getJdbcOperations().query(
				"SELECT ios.operation_type, domain_tree.id AS host_id, successful, trap_oid_id, trap_params, " +
				"oids.oid AS target_product_version_oid, target_product_version, status.value AS actual_product_version, " +
				"CASE WHEN status.oid_id IS NOT NULL OR target_product_version_oid_id IS NULL " +
				"THEN true ELSE false END AS target_product_installed FROM installation_operations ios " +
				"JOIN domain_tree ON (domain_tree.node_path LIKE CONCAT (?, '%')) AND host_identity IS NOT NULL AND ios.id = ? " +
				"LEFT JOIN oid_dictionary oids ON oids.id = target_product_version_oid_id " +
				"LEFT JOIN operations_status ops ON ios.id = ops.operation_id AND ops.domain_id = domain_tree.id " +
				"LEFT JOIN status ON status.domain_id = domain_tree.id AND status.oid_id = target_product_version_oid_id " +
				"WHERE ops.domain_id IS NOT NULL OR target_product_version_oid_id IS NOT NULL AND (status.value IS NULL OR status.value <> target_product_version)",
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						int operationType = rs.getInt("operation_type");
						Long hostId = (Long) rs.getObject("host_id");
						boolean successful = rs.getBoolean("successful");
						// wasNull refers to the last column read, so this check must stay directly
						// after reading successful; true means the host has no result row.
						boolean hasStatus = !rs.wasNull();
						int trapOidId = rs.getInt("trap_oid_id");
						String trapParams = rs.getString("trap_params");
						String targetProductOid = rs.getString("target_product_version_oid");
						// True when the target version OID is null, which the LEFT JOIN gives when
						// the operation has no target version.
						boolean noTargetProduct = rs.wasNull();
						String targetProductVersion = rs.getString("target_product_version");
						String actualProductVersion = rs.getString("actual_product_version");
						boolean productInstalled = rs.getBoolean("target_product_installed");

						// The host reports no value for the target OID, and either no target OID
						// was found, the operation is not an upgrade, or there is no result yet;
						// the status carries no version.
						if (!productInstalled && (noTargetProduct || 
								InstallationOperationType.getInstallationOperationTypeById(operationType) != InstallationOperationType.UPGRADE ||
								!hasStatus)) {
							domainIdToStatusMap.put(hostId, new HostOperationStatus(null));
						
						} else if(hasStatus && successful) {
							// A successful host stays in the map as a key with a null value.
							// getAllOperationsStatusOnHostInTransaction stores
							// HostOperationStatus.SUCCESSFUL instead.
							domainIdToStatusMap.put(hostId, null);
							
						} else if(hasStatus && !successful) {
							// trap_params holds a JSON list of strings, and the trap OID id is
							// mapped back to its OID string for the failure status.
							List<String> paramList = DbPolicyUtils.deserializeStrings(gson, trapParams);
							HostOperationStatus status = new HostOperationStatus(
									oidDictionary.mapIdToOid(IntegerUtils.asInteger(trapOidId)), 
									paramList.toArray(new String[paramList.size()]));
							domainIdToStatusMap.put(hostId, status);
							
						} else if (!StringUtils.isNullOrEmpty(actualProductVersion) &&
								!StringUtils.isNullOrEmpty(targetProductVersion) &&
								!actualProductVersion.equals(targetProductVersion)) {
							ProductVersion otherVersion = buildProductVersion(targetProductOid, actualProductVersion);
							domainIdToStatusMap.put(hostId, new HostOperationStatus(otherVersion));
						}
					}
				}, startDomainNodePath, operationIdObj);
		
		// Values from queryForMap are plain JDBC objects, so these casts depend on the column
		// types: distributed is the boolean result of user_id = ?.
		boolean distributed = (Boolean) operationProperties.get("distributed");
		InstallationOperationType operationType = InstallationOperationType.getInstallationOperationTypeById((Integer) operationProperties.get("operation_type"));
		String productOid = (String) operationProperties.get("product_oid");
		String productNameDefault = (String) operationProperties.get("product_name_default");
		String productVersion = (String) operationProperties.get("product_version");
		Integer targetProductVersionOidId = (Integer) operationProperties.get("target_product_version_oid_id");
		String targetProductVersionStr = (String) operationProperties.get("target_product_version");
		String packageName = (String) operationProperties.get("package_name");
		ProductVersion targetProductVersion = buildProductVersion(targetProductVersionOidId, targetProductVersionStr);

		OperationStatusInfo statusInfo = new OperationStatusInfo(packageName, startDomainId, distributed, targetProductVersion,
				productOid, productNameDefault, productVersion, operationType);
		return new OperationStatus(statusInfo, domainIdToStatusMap);
	}

	/**
	 * Returns the one row that describes the operation and its start domain. Only operations owned
	 * by the built-in user or the caller match, so another user's operation is reported as not
	 * found. The first bind value feeds distributed and the last two feed the owner list.
	 */
	private Map<String, Object> getOperationProperties(Long operationId) throws OperationNotFoundException {
		try {
			return dbOperations.queryForMap(
					"SELECT domain_id AS start_domain_id, node_path AS start_domain_node_path, user_id = ? AS distributed, " +
					"operation_type, target_product_version_oid_id, target_product_version,  product_oid, product_name_default, " +
					"product_version, packages.name AS package_name FROM policy_table_rows " +
					"JOIN installation_operations ON policy_table_row_id = policy_table_rows.id " +
					"JOIN package_configs ON config_id = package_configs.id " +
					"JOIN packages ON package_id = packages.id " +
					"JOIN domain_tree ON domain_id = domain_tree.id WHERE installation_operations.id = ? " +
					"AND user_id IN (?, ?)",
					BuiltinUser.FSPMS.getUserId(), operationId, BuiltinUser.FSPMS.getUserId(), AuthUtils.getAuthenticatedUserId(dbOperations));
			
		} catch (EmptyResultDataAccessException e) {
			// queryForMap throws this exception when no row matches.
			throw new OperationNotFoundException();
		}
	}

	@Override
	public Map<Long, HostOperationStatus> getAllOperationsStatusOnHost(final long hostId) {
		return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<>(logger,
				"querying all operations status for host", new TransactionCallback<Map<Long, HostOperationStatus>>() {
			@Override
			public Map<Long, HostOperationStatus> doInTransaction(TransactionStatus status) {
				return getAllOperationsStatusOnHostInTransaction(hostId);
			}
		}));
	}
	
	@Override
	public PolicyTableRowFilter createRowFilter(long domainId) {
		// The applicable set is computed once, when the filter is created, in its own transaction.
		return new PolicyBasedInstallationsFilter(getApplicableOperations(domainId));
	}
	
	@Override
	public Set<Long> getApplicableOperations(final long domainId) {
		return dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback<>(logger,
				"querying applicable operations for domain", new TransactionCallback<Set<Long>>() {
			@Override
			public Set<Long> doInTransaction(TransactionStatus status) {
				// A domain that is not a host gets an empty set, without querying operations.
				if (!dbOperations.queryIsHost(domainId))
					return Collections.emptySet();

				Long domainIdObj = LongUtils.asLong(domainId);
				
				// The ancestor join matches every domain whose node path is a prefix of the
				// host's, the host itself included, so operations started on any ancestor count.
				// The first branch takes operations whose target version the host reports exactly;
				// the second takes operations with no target. Both UNION and the HashSet drop
				// duplicates.
				return new HashSet<>(dbOperations.query(
						// Operations whose target product version is installed on the host
						"SELECT ops.id FROM domain_tree hosts " +
						"JOIN domain_tree ascendants ON hosts.node_path LIKE CONCAT (ascendants.node_path, '%') AND hosts.id = ? " +
						"JOIN policy_table_rows policies ON policies.domain_id = ascendants.id " +
						"JOIN installation_operations ops ON ops.policy_table_row_id = policies.id " +
						"JOIN status ON status.domain_id = hosts.id AND status.oid_id = ops.target_product_version_oid_id " +
						"AND status.value = ops.target_product_version UNION " +
						// Operations with no specified target product version
						"SELECT ops.id FROM domain_tree hosts " +
						"JOIN domain_tree ascendants ON hosts.node_path LIKE CONCAT (ascendants.node_path, '%') AND hosts.id = ? " +
						"JOIN policy_table_rows policies ON policies.domain_id = ascendants.id " +
						"JOIN installation_operations ops ON ops.policy_table_row_id = policies.id AND ops.target_product_version_oid_id IS NULL",
						new SingleColumnRowMapper<>(Long.class), domainIdObj, domainIdObj));
			}
		}));
	}
	
	/**
	 * Uses the same four-way classification as getHostsOperationStatus, but over every operation
	 * reaching one host, keyed by operation id. The host id is bound three times: for the host
	 * join, for its result row and for its status row.
	 */
	private Map<Long, HostOperationStatus> getAllOperationsStatusOnHostInTransaction(long hostId) {
		Integer startTableOidId = oidDictionary.mapOidToId("1.3.6.1.4.1.2213.11.3.20.1.1");
		if (startTableOidId == null)
			return Collections.emptyMap();
				
		final Gson gson = new Gson();
		
		final Map<Long, HostOperationStatus> operationIdToStatusMap = new HashMap<>();
		final Map<InstallationOperationType, HostOperationStatus> operationTypeToStatusMap = new HashMap<>();
		
		dbOperations.getJdbcOperations().query(
				"SELECT ios.id as operation_id, ios.operation_type, successful, trap_oid_id, trap_params, " +
				"oids.oid AS target_product_version_oid, target_product_version, status.value AS actual_product_version, " +
				"CASE WHEN status.oid_id IS NOT NULL OR target_product_version_oid_id IS NULL " +
				"THEN true ELSE false END AS target_product_installed FROM installation_operations ios " +
				"LEFT JOIN oid_dictionary oids ON oids.id = target_product_version_oid_id " +
				"JOIN policy_table_rows policies ON policies.id = ios.policy_table_row_id " +
				"JOIN domain_tree ascendants ON ascendants.id = policies.domain_id " +
				"JOIN domain_tree hosts ON hosts.id = ? AND hosts.node_path LIKE CONCAT (ascendants.node_path, '%') " +
				"LEFT JOIN operations_status ops ON ops.operation_id = ios.id AND ops.domain_id = ? " +
				"LEFT JOIN status ON status.domain_id = ? AND status.oid_id = target_product_version_oid_id " +
				"WHERE ops.domain_id IS NOT NULL OR target_product_version_oid_id IS NOT NULL AND " +
				"(status.value IS NULL OR status.value <> target_product_version)",
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						Long operationId = (Long) rs.getObject("operation_id");
						int operationType = rs.getInt("operation_type");
						boolean successful = rs.getBoolean("successful");
						boolean hasStatus = !rs.wasNull();
						int trapOidId = rs.getInt("trap_oid_id");
						String jsonTrapParams = rs.getString("trap_params");
						String targetProductOid = rs.getString("target_product_version_oid");
						boolean noTargetProduct = rs.wasNull();
						String targetProductVersion = rs.getString("target_product_version");
						String actualProductVersion = rs.getString("actual_product_version");
						boolean productInstalled = rs.getBoolean("target_product_installed");

						if (!productInstalled && (noTargetProduct ||
								InstallationOperationType.getInstallationOperationTypeById(operationType) != InstallationOperationType.UPGRADE ||
								!hasStatus)) {
							operationIdToStatusMap.put(operationId, new HostOperationStatus(null));
							
						} else if(hasStatus && successful) {
							// Here a successful operation gets the shared SUCCESSFUL constant
							// instead of a null value.
							operationIdToStatusMap.put(operationId, HostOperationStatus.SUCCESSFUL);
							
						} else if(hasStatus && !successful) {
							String trapOid = oidDictionary.mapIdToOid(IntegerUtils.asInteger(trapOidId));
							List<String> trapParams = DbPolicyUtils.deserializeStrings(gson, jsonTrapParams);
							HostOperationStatus hostStatus = new HostOperationStatus(trapOid, trapParams.toArray(new String[trapParams.size()]));
							
							operationIdToStatusMap.put(operationId, hostStatus);
							
						} else if (!StringUtils.isNullOrEmpty(actualProductVersion) &&
								!StringUtils.isNullOrEmpty(targetProductVersion) &&
								!actualProductVersion.equals(targetProductVersion)) {
							ProductVersion otherVersion = buildProductVersion(targetProductOid, actualProductVersion);
							operationIdToStatusMap.put(operationId, new HostOperationStatus(otherVersion));
						}
					}
				}, LongUtils.asLong(hostId), LongUtils.asLong(hostId), LongUtils.asLong(hostId));
		return operationIdToStatusMap;
	}

	/**
	 * Returns null when the version OID names no known product, so the resulting version status
	 * then carries null.
	 */
	private ProductVersion buildProductVersion(String targetProductVersionOid, String targetProductVersion) {
		Product installedProduct = Product.getProductByVersionOid(targetProductVersionOid);
		if (installedProduct == null)
			return null;
		return new ProductVersion(installedProduct, targetProductVersion);
	}

	/**
	 * Only a null id yields null. An id whose OID matches no known product still produces a
	 * ProductVersion, built with whatever getProductByVersionOid returns.
	 */
	private ProductVersion buildProductVersion(Integer targetProductVersionOidId, String targetProductVersion) {
		if (targetProductVersionOidId == null)
			return null;
		String productOid = oidDictionary.mapIdToOid(targetProductVersionOidId);
		return new ProductVersion(Product.getProductByVersionOid(productOid), targetProductVersion);
	}
}
