/*
 * Manages installation operations that are published as rows of a policy table and reports how
 * they progress on hosts. Creating an operation can save a package config, takes a new serial
 * number as the operation id, adds a policy table row that carries the id and a derived jar name,
 * and inserts a linked installation_operations record with an optional target product and version.
 * The status methods join those records with per-host operations_status rows and installed
 * product_versions to count or classify each host's outcome. Config-id lookups for export and
 * existence checks are queued on a shared Reactor, which batches them into one query in process
 * and answers each caller's MonoSink through OperationConfigQuery. The instance also registers
 * itself as the row filter factory for the same policy table, so that table's rows can be narrowed
 * to the operations that apply to a host.
 */
package com.telteno.fspms.service.installation;

import com.telteno.common.account.NodePathUtils;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.IniFile;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.installation.HostInstallationOperationStatus;
import com.telteno.fspms.api.installation.InstallationOperationInfo;
import com.telteno.fspms.api.installation.InstallationOperationNotFoundException;
import com.telteno.fspms.api.installation.InstallationOperationStatus;
import com.telteno.fspms.api.installation.InstallationOperationStatusSummary;
import com.telteno.fspms.api.installation.InstallationOperationType;
import com.telteno.fspms.api.installation.InstallationPackageConfig;
import com.telteno.fspms.api.installation.InstallationPackageNotFoundException;
import com.telteno.fspms.api.installation.PolicyBasedInstallations;
import com.telteno.fspms.api.installation.Product;
import com.telteno.fspms.api.installation.ProductVersion;
import com.telteno.fspms.api.policy.Policies;
import com.telteno.fspms.api.policy.PolicyExportCustomization;
import com.telteno.fspms.api.policy.PolicyTableRow;
import com.telteno.fspms.api.policy.PolicyTableRowFilter;
import com.telteno.fspms.api.policy.PolicyTableRowFilterFactory;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.api.policy.RemoteActionProvider;
import com.telteno.fspms.api.serial.SerialNumberService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.oneclient.service.dis.ProductEditionWithComponents;
import com.telteno.fspms.service.policy.DbPolicyUtils;
import com.telteno.fspms.users.BuiltinUser;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.scheduler.Schedulers;

/**
 * Every public method runs in a transaction by default. The read methods below narrow this to
 * read-only, and checkOperationExists only joins a transaction if one already exists.
 */
@Transactional
public class PolicyBasedInstallationsImpl implements PolicyBasedInstallations, PolicyTableRowFilterFactory,
        RemoteActionProvider {

    /**
     * One shared exception instance is passed to every query the reactor rejects under
     * backpressure, so a rejection does not build a new exception.
     */
    private static final RetryLaterException RETRY_INSTALLATION_OPERATION_QUERY_LATER_EXCEPTION =
            new RetryLaterException("Maximum number of concurrent installation operation queries is exceeded");

    private final DbOperations dbOperations;
    private final TreeRepository treeRepository;
    private final Policies policies;
    private final SerialNumberService serialNumberService;
    /**
     * Maps the numeric OID ids stored in the database to OID strings in both directions: getKey
     * turns an OID into its id for inserts, and get turns a stored id back into an OID when
     * reading.
     */
    private final BidiMap<Integer, String> oidDictionary;
    private final InstallationPackageConfigRepository configRepository;
    private final InstallationPackagesImpl installationPackages;
    /**
     * Batches pending config-id lookups. The handlers wired in the constructor decide how each
     * batch, each failure and each overflow is answered.
     */
    private final Reactor<OperationConfigQuery> queryReactor;

    public PolicyBasedInstallationsImpl(
            DbOperations dbOperations,
            TreeRepository treeRepository,
            Policies policies,
            PolicyExportCustomization policyExportCustomization,
            OidRepository oidRepository,
            SerialNumberService serialNumberService,
            InstallationPackageConfigRepository configRepository,
            InstallationPackagesImpl installationPackages,
            Reactor<OperationConfigQuery> reactor) {
        this.dbOperations = dbOperations;
        this.treeRepository = treeRepository;
        this.policies = policies;
        this.oidDictionary = oidRepository.getOidDictionary();
        this.serialNumberService = serialNumberService;
        this.configRepository = configRepository;
        this.installationPackages = installationPackages;

        queryReactor = reactor;
        // Each batch of queued queries goes to process, which must complete or fail every query in
        // that batch.
        queryReactor.process(this::process);
        // If handling a batch throws, every query in that batch gets the same error. Queries that
        // were already completed ignore it because of their complete flag.
        queryReactor.onError((queries, e) -> queries.forEach(q -> q.fail(e)));
        // Queries the reactor cannot accept are failed at once with the retry-later exception; the
        // unbound method reference receives the query and a logger supplied by the reactor.
        queryReactor.onBackpressure(OperationConfigQuery::backpressured);

        // Registers this object as the row filter factory for the same policy table OID that
        // addOperation writes to; createRowFilter builds the filter.
        policyExportCustomization
                .addPolicyTableRowFilterFactory("1.3.6.1.4.1.2213.11.3.20.1.1",
                        this);
    }

    /**
     * Returns the new operation id. When a package id is given, the config is saved first so that
     * its generated id and package header can be linked to the operation, and the package name is
     * looked up after that save. Without a package id the operation has no config, an empty jar
     * name and an empty package id.
     */
    public long addOperation(long domainId, InstallationPackageConfig spec,
            ProductVersion targetProductVersion)
            throws InstallationPackageNotFoundException {
        // A null spec fails with NullPointerException before anything is stored.
        Objects.requireNonNull(spec);

        try {
            if (spec.getPackageId() != null) {
                PackageConfig config = configRepository.save(spec);
                String packageName = queryPackageName(config.getPackageId());
                return addOperation(domainId, config, config.getPackageHeader(), packageName,
                        targetProductVersion);
            } else {
                // The jar name function ignores the id and always returns an empty string.
                return addOperation(domainId, spec.getOperationType(), null,
                        operationIdStr -> "", "", targetProductVersion);
            }
        } catch (PolicyValidationException e) {
            // PolicyValidationException is a checked exception. It is rethrown unchecked here,
            // which lets the class-level transaction roll back under Spring's default rule for
            // runtime exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Catching IncorrectResultSizeDataAccessException covers both no row, because
     * EmptyResultDataAccessException is a subclass of it, and more than one row. Both cases are
     * reported as a missing package.
     */
    private String queryPackageName(long packageId)
            throws InstallationPackageNotFoundException {
        try {
            return dbOperations.queryForObject("SELECT name FROM packages WHERE id = ?",
                    String.class, packageId);
        } catch (IncorrectResultSizeDataAccessException e) {
            throw new InstallationPackageNotFoundException();
        }
    }

    /**
     * Derives the jar name and package id for a package-based operation. For example, the package
     * name "My Pkg.JAR" loses its extension and becomes "My Pkg", getSafePackageName drops the
     * space to give "MyPkg", and operation id 42 then yields "MyPkg_42.jar". The package id is
     * read from the ID entry in the General section of the package header.
     */
    private Long addOperation(
            long domainId,
            PackageConfig config,
            IniFile packageHeaderFile,
            String packageName,
            ProductVersion targetProductVersion) {
        return addOperation(
                domainId,
                config.getOperationType(),
                config.getId(),
                operationIdStr ->
                        getSafePackageName(removeExtensionIfAny(packageName)) + "_" +
                                operationIdStr + ".jar",
                packageHeaderFile.getString("General", "ID"),
                targetProductVersion
        );
    }

    /**
     * Creation path shared by both public variants. The jar name is passed as a function of the
     * operation id because the id only becomes known here, once a serial number is drawn.
     */
    private Long addOperation(
            long domainId,
            InstallationOperationType operationType,
            Long configId,
            Function<String, String> jarName,
            String packageId,
            ProductVersion targetProductVersion
    ) {
        treeRepository.getNodePath(domainId);
        // The new serial number becomes both the installation_operations primary key and the
        // policy row's index, which ties the two together.
        long operationId = serialNumberService.getNextSerialNumber();
        String operationIdStr = String.valueOf(operationId);

        // The row is indexed by the operation id and carries four values in this order: the
        // operation id, the jar name, an empty string and the package id. makeId gives the row the
        // id that is used just below to find its database row.
        PolicyTableRow row = PolicyTableRow.Builder.policyTableRow()
                .indexValues(Collections.singletonList(operationIdStr))
                .values(new String[]{
                        operationIdStr,
                        jarName.apply(operationIdStr),
                        "",
                        packageId})
                .makeId()
                .build();

        // The row has to be added before getDbRowId is called, because its database id exists only
        // after it is stored. That id is the link every status query joins on.
        policies.addTableRows(domainId, "1.3.6.1.4.1.2213.11.3.20.1.1", row);
        long dbRowId =
                policies.getDbRowId(domainId, "1.3.6.1.4.1.2213.11.3.20.1.1", row.getId());

        Integer targetProductOidId = null;
        String targetProductVersionString = null;
        // Without a target product version, both target columns stay null. The status and
        // applicability queries then treat the operation as applying regardless of which products
        // a host has.
        if (targetProductVersion != null) {
            String productOid = targetProductVersion.getProduct().getProductOid();
            // BidiMap.getKey returns null for an OID that is not in the dictionary, so such a
            // target product is stored with a null OID id.
            targetProductOidId = oidDictionary.getKey(productOid);

            targetProductVersionString = targetProductVersion.getVersion().toString();

        }

        // operationType.getId() stores the enum's numeric id, which
        // getInstallationOperationTypeById reads back.
        dbOperations.update(
                "INSERT INTO installation_operations " +
                        "(id, operation_type, config_id, policy_table_row_id, target_product_oid_id, " +
                        "target_product_version) " +
                        "VALUES (?, ?, ?, ?, ?, ?)",
                operationId, operationType.getId(), configId, dbRowId, targetProductOidId,
                targetProductVersionString);

        return operationId;
    }

    /**
     * Strips one trailing .jar or .fsfix. The match ignores case, but the cut is made on the
     * original string, so the rest keeps its case. For example, "Setup.FsFix" gives "Setup", while
     * "a.fsfix.jar" gives "a.fsfix".
     */
    private String removeExtensionIfAny(String packageName) {
        String lowerCasePackageName = StringUtils.toLowerCase(packageName);
        if (lowerCasePackageName.endsWith(".jar")) {
            return packageName.substring(0, packageName.length() - ".jar".length());
        } else if (lowerCasePackageName.endsWith(".fsfix")) {
            return packageName.substring(0, packageName.length() - ".fsfix".length());
        } else {
            return packageName;
        }
    }

    /**
     * Removes every character that URL encoding would change, plus '*', which URLEncoder leaves
     * unchanged. Letters, digits, '.', '-' and '_' are kept; spaces, slashes and non-ASCII
     * characters are dropped. For example, "a b*c/d" becomes "abcd".
     */
    private String getSafePackageName(String packageName) {
        try {
            // The loop walks the original characters while packageName shrinks. Because replace
            // removes every copy of a character at once, later copies of that character find
            // nothing left to remove.
            for (char ch : packageName.toCharArray()) {
                String s = String.valueOf(ch);
                if ((ch == '*') || needsUrlEncoding(s)) {
                    packageName = packageName.replace(s, "");
                }
            }

            return packageName;

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset that every Java platform must support, so this wrapper is not
            // reached in practice.
            throw new RuntimeException(e);
        }
    }

    private boolean needsUrlEncoding(String original)
            throws UnsupportedEncodingException {

        // A character needs encoding exactly when URLEncoder's output differs from it; for
        // example, " " becomes "+".
        String encoded = URLEncoder.encode(original, "UTF-8");
        return !original.equals(encoded);
    }

    /**
     * Returns one summary per visible operation: one whose policy row sits in this domain or any
     * of its ancestors, and that was created by the built-in FSPMS user or by the current user.
     * Host counts cover every HOST node whose path starts with this domain's path, so the same
     * operation can show different counts depending on which domain is asked about.
     */
    @Transactional(readOnly = true)
    public Map<Long, InstallationOperationStatusSummary> getOperationsStatusSummary(long domainId) {
        // Converts the policy table OID to its stored id, so that only rows of that table are
        // selected.
        Integer startTableOidId = oidDictionary.getKey("1.3.6.1.4.1.2213.11.3.20.1.1");
        String nodePath = treeRepository.getNodePath(domainId);
        // The ids taken from the node path decide which policy rows, and therefore which
        // operations, are seen.
        List<Long> domainAndAscendantIds = NodePathUtils.extractIdsAsList(nodePath);
        Map<Long, InstallationOperationStatusSummary> operationIdToStatusMap = new HashMap<>();
        Long currentUserId = AuthUtils.getAuthenticatedUserId(dbOperations);
        // A host with no status row counts as in progress only if the operation has no target
        // version, or the host already has exactly the target product version. Status rows count
        // as successes or failures according to their flag. The distributed column is true when
        // the row's owner is the built-in FSPMS user. Grouping by operation id yields one row per
        // operation.
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT installation_operations.id AS opid, operation_type, target_product_oid_id, " +
                        "target_product_version, user_id = :fspmsUser AS distributed, " +
                        "policy_table_rows.domain_id AS start_domain_id, product_oid, " +
                        "product_name_default, product_version, " +
                        "packages.name as package_name, " +
                        "product_id, " +
                        "COUNT(CASE WHEN operations_status.successful IS NULL AND node_type = 'HOST' AND " +
                        "(product_versions.version IS NOT NULL OR target_product_version IS NULL) " +
                        "THEN 1 ELSE NULL END) AS in_progress_count, " +
                        "COUNT(CASE WHEN operations_status.successful = TRUE  THEN 1 ELSE NULL END) " +
                        "AS success_count, " +
                        "COUNT(CASE WHEN operations_status.successful = FALSE THEN 1 ELSE NULL END) " +
                        "AS failure_count " +
                        "FROM policy_table_rows " +
                        "JOIN installation_operations ON policy_table_row_id = policy_table_rows.id " +
                        "LEFT JOIN package_configs ON config_id = package_configs.id " +
                        "LEFT JOIN packages ON package_id = packages.id " +
                        "LEFT JOIN domain_tree ON (domain_tree.node_path LIKE CONCAT(:nodePath, '%')) AND " +
                        "node_type = 'HOST' " +
                        "LEFT JOIN product_versions ON product_versions.domain_id = domain_tree.id AND " +
                        "product_versions.product_oid_id = target_product_oid_id AND " +
                        "product_versions.version = target_product_version " +
                        "LEFT JOIN operations_status ON installation_operations.id = " +
                        "operations_status.operation_id AND domain_tree.id = operations_status.domain_id " +
                        "WHERE policy_table_rows.oid_id = :startTableOidId AND user_id IN (:fspmsUser, :currentUser) AND " +
                        "policy_table_rows.domain_id IN (:domainAndAscendantIds) " +
                        "GROUP BY opid",
                ImmutableMap.of("fspmsUser", BuiltinUser.FSPMS.getUserId(),
                        "currentUser", currentUserId, "nodePath", nodePath,
                        "startTableOidId", startTableOidId,
                        "domainAndAscendantIds", domainAndAscendantIds),
                (rs) -> {
                    Long operationId = (Long) rs.getObject("opid");
                    InstallationOperationType operationType = InstallationOperationType
                            .getInstallationOperationTypeById(rs.getInt("operation_type"));
                    int successCount = rs.getInt("success_count");
                    int failureCount = rs.getInt("failure_count");
                    int inProgressCount = rs.getInt("in_progress_count");
                    boolean distributed = rs.getBoolean("distributed");
                    String productOid = rs.getString("product_oid");
                    String productNameDefault = rs.getString("product_name_default");
                    String productVersion = rs.getString("product_version");
                    Long startDomainId = (Long) rs.getObject("start_domain_id");
                    String packageName = rs.getString("package_name");
                    // Null when the operation has no target product.
                    ProductVersion targetProductVersion =
                            buildProductVersion((Integer) rs.getObject("target_product_oid_id"),
                                    rs.getString("target_product_version"));
                    // A product_id from the package config is resolved to an edition enum. Without
                    // one, productEdition stays null and the name and OID fall back as
                    // getProductName and getProductOid describe.
                    ProductEditionWithComponents productEdition = Optional.ofNullable(
                            (Integer) rs.getObject("product_id"))
                            .map((productId) -> EntityKt.resolveEnum(productId,
                                    ProductEditionWithComponents.class)).orElse(null);

                    // Operations without a package report an empty package name. The shown version
                    // is the config's product_version, or the target version string when that is
                    // null.
                    InstallationOperationInfo statusInfo = new InstallationOperationInfo(
                            packageName != null ? packageName : "",
                            startDomainId,
                            distributed,
                            targetProductVersion,
                            getProductOid(productOid, targetProductVersion, productEdition),
                            getProductName(productNameDefault, targetProductVersion, productEdition),
                            productVersion != null
                                    ? productVersion
                                    : targetProductVersion.getVersion().toString(),
                            operationType);

                    InstallationOperationStatusSummary summary =
                            new InstallationOperationStatusSummary(statusInfo, successCount,
                                    failureCount, inProgressCount);

                    operationIdToStatusMap.put(operationId, summary);
                });

        return operationIdToStatusMap;
    }

    /**
     * Returns the first name available: the edition's name, then product_name_default, then the
     * target product's name. For example, with no edition and a null default, an operation that
     * targets a product reports that product's name.
     */
    private String getProductName(
            String productNameDefault,
            ProductVersion targetProductVersion,
            ProductEditionWithComponents productEdition
    ) {
        return Optional.ofNullable(productEdition)
                .map(ProductEditionWithComponents::getProductName)
                .orElseGet(() -> Optional.ofNullable(productNameDefault)
                        .orElseGet(() -> targetProductVersion.getProduct().getName()));
    }

    /**
     * Uses the same fallback order as getProductName, applied to the product OID.
     */
    private String getProductOid(
            String productOid,
            ProductVersion targetProductVersion,
            ProductEditionWithComponents productEdition
    ) {
        return Optional.ofNullable(productEdition)
                .map(ProductEditionWithComponents::getProductOid)
                .orElseGet(() -> Optional.ofNullable(productOid)
                        .orElseGet(() -> targetProductVersion.getProduct().getProductOid()));
    }

    /**
     * Builds the per-host view of one operation, covering every host under the domain where its
     * policy row was added. It throws InstallationOperationNotFoundException when the operation is
     * unknown or is owned by neither the FSPMS user nor the caller.
     */
    @Transactional(readOnly = true)
    public InstallationOperationStatus getOperationStatusOnHosts(long operationId)
            throws InstallationOperationNotFoundException {

        Pair<String, InstallationOperationInfo> pair = getStartDomainNodePathAndOperationStatusInfo(
                operationId);

        String startDomainNodePath = pair.getLeft();
        InstallationOperationInfo operationStatusInfo = pair.getRight();

        Map<Long, HostInstallationOperationStatus> domainIdToStatusMap = new HashMap<>();

        // A host row is returned when the host has a status for this operation, or when the
        // operation targets a product that the host lacks or has at another version.
        // target_product_installed is true when the host has the target product at any version, or
        // when the operation has no target.
        dbOperations.query(
                "SELECT ios.operation_type, domain_tree.id AS host_id, successful, trap_oid_id, " +
                        "trap_params, target_product_oid_id, target_product_version, " +
                        "version AS actual_product_version, " +
                        "CASE WHEN product_oid_id IS NOT NULL OR target_product_oid_id IS NULL THEN TRUE ELSE FALSE END " +
                        "AS target_product_installed " +
                        "FROM installation_operations ios " +
                        "JOIN domain_tree ON (domain_tree.node_path LIKE CONCAT (?, '%')) " +
                        "AND node_type = 'HOST' AND ios.id = ? " +
                        "LEFT JOIN operations_status ops ON ios.id = ops.operation_id " +
                        "AND ops.domain_id = domain_tree.id " +
                        "LEFT JOIN product_versions ON product_versions.domain_id = domain_tree.id " +
                        "AND product_oid_id = target_product_oid_id " +
                        "WHERE ops.domain_id IS NOT NULL OR " +
                        "target_product_oid_id IS NOT NULL AND (version IS NULL OR version <> target_product_version)",
                (rs) -> {
                    int operationType = rs.getInt("operation_type");
                    Long hostId = (Long) rs.getObject("host_id");
                    boolean successful = rs.getBoolean("successful");
                    // getBoolean returns false for SQL NULL, so calling wasNull right after it is
                    // what tells a host with no status row apart from a failed host. The call must
                    // come immediately after getBoolean.
                    boolean hasStatus = !rs.wasNull();
                    int trapOidId = rs.getInt("trap_oid_id");
                    String trapParams = rs.getString("trap_params");
                    Integer targetProductOidId = (Integer) rs.getObject("target_product_oid_id");
                    // True when the operation has no target product.
                    boolean noTargetProduct = rs.wasNull();
                    String targetProductVersion = rs.getString("target_product_version");
                    String actualProductVersion = rs.getString("actual_product_version");
                    boolean productInstalled = rs.getBoolean("target_product_installed");

                    // A host that lacks the target product gets a status with a null version. The
                    // exception is an UPGRADE that already has a status row, which falls through
                    // to the success and failure branches.
                    if (!productInstalled &&
                            (noTargetProduct ||
                                    InstallationOperationType.getInstallationOperationTypeById(operationType)
                                            != InstallationOperationType.UPGRADE ||
                                    !hasStatus)) {
                        domainIdToStatusMap.put(hostId, new HostInstallationOperationStatus(null));
                    } else if (hasStatus && successful) {
                        // A successful host maps to a null value, so only containsKey, not get,
                        // tells it apart from a host that is missing from the map.
                        domainIdToStatusMap.put(hostId, null);
                    } else if (hasStatus && !successful) {
                        // A failed host carries the trap OID, looked up from its stored id,
                        // together with the trap parameters deserialized from their stored string
                        // form.
                        List<String> paramList = DbPolicyUtils.deserializeStrings(trapParams);
                        HostInstallationOperationStatus status = new HostInstallationOperationStatus(
                                oidDictionary.get(trapOidId),
                                paramList.toArray(new String[0]));
                        domainIdToStatusMap.put(hostId, status);
                    } else if (!StringUtils.isBlank(actualProductVersion) &&
                            !StringUtils.isBlank(targetProductVersion) &&
                            !actualProductVersion.equals(targetProductVersion)) {
                        // Reached only when there is no status row: the host has the target
                        // product, but at another version, so the status reports that actual
                        // version of the same product. When either version is blank or the two
                        // match, the host is left out of the map.
                        ProductVersion otherVersion =
                                buildProductVersion(targetProductOidId, actualProductVersion);
                        domainIdToStatusMap
                                .put(hostId, new HostInstallationOperationStatus(otherVersion));
                    }
                }, startDomainNodePath, operationId);

        return new InstallationOperationStatus(operationStatusInfo, domainIdToStatusMap);
    }

    /**
     * Reads one operation together with its start domain's node path, which later limits which
     * hosts are listed. Parameters bind in this order: the FSPMS user id for the distributed flag,
     * the operation id, then the two allowed owner ids.
     */
    private Pair<String, InstallationOperationInfo>
    getStartDomainNodePathAndOperationStatusInfo(long operationId)
            throws InstallationOperationNotFoundException {
        try {
            return dbOperations.queryForObject(
                    "SELECT packages.name AS package_name, domain_id AS start_domain_id, " +
                            "node_path AS start_domain_node_path, user_id = ? AS distributed, " +
                            "target_product_oid_id, target_product_version, product_oid, " +
                            "product_name_default, product_version, operation_type, " +
                            "product_id FROM policy_table_rows " +
                            "JOIN installation_operations ON policy_table_row_id = policy_table_rows.id " +
                            "LEFT JOIN package_configs ON config_id = package_configs.id " +
                            "LEFT JOIN packages ON package_id = packages.id " +
                            "JOIN domain_tree ON domain_id = domain_tree.id " +
                            "WHERE installation_operations.id = ? AND user_id IN (?, ?)",
                    (rs, rowNum) -> {
                        String packageName = rs.getString("package_name");
                        ProductVersion targetProductVersion =
                                buildProductVersion((Integer) rs.getObject("target_product_oid_id"),
                                        rs.getString("target_product_version"));
                        String productOid = rs.getString("product_oid");
                        String productNameDefault = rs.getString("product_name_default");
                        String productVersion = rs.getString("product_version");
                        ProductEditionWithComponents productEdition = Optional.ofNullable(
                                (Integer) rs.getObject("product_id"))
                                .map((productId) -> EntityKt.resolveEnum(productId,
                                        ProductEditionWithComponents.class)).orElse(null);
                        InstallationOperationInfo operationStatusInfo =
                                new InstallationOperationInfo(packageName != null ? packageName : "",
                                        rs.getLong("start_domain_id"),
                                        rs.getBoolean("distributed"),
                                        targetProductVersion,
                                        getProductOid(productOid, targetProductVersion, productEdition),
                                        getProductName(productNameDefault, targetProductVersion,
                                                productEdition),
                                        productVersion != null
                                                ? productVersion
                                                : targetProductVersion.getVersion().toString(),
                                        InstallationOperationType.getInstallationOperationTypeById(
                                                rs.getInt("operation_type")));
                        return Pair.of(rs.getString("start_domain_node_path"), operationStatusInfo);
                    },
                    BuiltinUser.FSPMS.getUserId(), operationId, BuiltinUser.FSPMS.getUserId(),
                    AuthUtils.getAuthenticatedUserId(dbOperations));
        } catch (EmptyResultDataAccessException e) {
            // No row means the id is unknown or not visible to this user; both cases raise the
            // same exception.
            throw new InstallationOperationNotFoundException();
        }
    }

    /**
     * Returns the status of every relevant operation on one host, keyed by operation id. It
     * classifies each operation the same way getOperationStatusOnHosts does, except that success
     * maps to HostInstallationOperationStatus.SUCCESSFUL instead of null. Operations are not
     * filtered by domain or by owner here.
     */
    @Transactional(readOnly = true)
    public Map<Long, HostInstallationOperationStatus> getAllOperationsStatusOnHost(long hostId) {
        Map<Long, HostInstallationOperationStatus> operationIdToStatusMap = new HashMap<>();
        // hostId is bound twice: once for the status join and once for the product version join.
        dbOperations.query(
                "SELECT ios.id AS operation_id, ios.operation_type, successful, " +
                        "trap_oid_id, trap_params, target_product_oid_id, target_product_version, " +
                        "version AS actual_product_version, CASE WHEN " +
                        "product_oid_id IS NOT NULL OR target_product_oid_id IS NULL THEN TRUE ELSE FALSE END AS " +
                        "target_product_installed " +
                        "FROM installation_operations AS ios " +
                        "LEFT JOIN operations_status AS ops ON operation_id = ios.id AND " +
                        "ops.domain_id = ? " +
                        "LEFT JOIN product_versions AS product_version ON product_version.domain_id = ? AND " +
                        "product_oid_id = target_product_oid_id " +
                        "WHERE ops.domain_id IS NOT NULL OR target_product_oid_id IS NOT NULL AND " +
                        "(version IS NULL OR version <> target_product_version)",
                (rs) -> {
                    Long operationId = (Long) rs.getObject("operation_id");
                    int operationType = rs.getInt("operation_type");
                    boolean successful = rs.getBoolean("successful");
                    boolean hasStatus = !rs.wasNull();
                    int trapOidId = rs.getInt("trap_oid_id");
                    String jsonTrapParams = rs.getString("trap_params");
                    Integer targetProductOidId = (Integer) rs.getObject("target_product_oid_id");
                    // The null test is made on the value itself here, not through wasNull.
                    boolean noTargetProduct = targetProductOidId == null;
                    String targetProductVersion = rs.getString("target_product_version");
                    String actualProductVersion = rs.getString("actual_product_version");
                    boolean productInstalled = rs.getBoolean("target_product_installed");
                    if (!productInstalled &&
                            (noTargetProduct ||
                                    InstallationOperationType.getInstallationOperationTypeById(operationType)
                                            != InstallationOperationType.UPGRADE ||
                                    !hasStatus)) {
                        operationIdToStatusMap.put(operationId, new HostInstallationOperationStatus(null));
                    } else if (hasStatus && successful) {
                        operationIdToStatusMap.put(operationId, HostInstallationOperationStatus.SUCCESSFUL);
                    } else if (hasStatus) {
                        // Any status row left at this point is a failure, so it carries the trap
                        // OID and the trap's deserialized parameters.
                        String trapOid = oidDictionary.get(trapOidId);
                        List<String> trapParams = DbPolicyUtils.deserializeStrings(jsonTrapParams);
                        HostInstallationOperationStatus hostStatus =
                                new HostInstallationOperationStatus(trapOid, trapParams.toArray(new String[0]));
                        operationIdToStatusMap.put(operationId, hostStatus);
                    } else if (!StringUtils.isBlank(actualProductVersion) &&
                            !StringUtils.isBlank(targetProductVersion) &&
                            !actualProductVersion.equals(targetProductVersion)) {
                        ProductVersion otherVersion =
                                buildProductVersion(targetProductOidId, actualProductVersion);

                        operationIdToStatusMap
                                .put(operationId, new HostInstallationOperationStatus(otherVersion));
                    }
                }, hostId, hostId);

        return operationIdToStatusMap;
    }

    /**
     * Returns null when there is no target product OID id. Otherwise it pairs the product found by
     * that OID with the given version string, which may be the host's actual version rather than
     * the target version.
     */
    private ProductVersion buildProductVersion(Integer targetProductOidId,
            String targetProductVersion) {
        if (targetProductOidId == null) {
            return null;
        }
        String productOid = oidDictionary.get(targetProductOidId);
        return new ProductVersion(Product.getProductByOid(productOid), targetProductVersion);
    }

    /**
     * Wraps the ids of the operations that apply to this domain in a row filter for the policy
     * table registered in the constructor.
     */
    @Transactional(readOnly = true)
    public PolicyTableRowFilter createRowFilter(long domainId) {
        return new PolicyBasedInstallationsFilter(getApplicableOperations(domainId));
    }

    /**
     * Only host domains have applicable operations; any other domain gets an empty set. An
     * operation applies when its policy row lies in the host's domain path and either its target
     * product version exactly matches a version installed on the host, or it has no target
     * product. UNION ALL can return the same id twice, and the HashSet removes the duplicates.
     */
    @Transactional(readOnly = true)
    public Set<Long> getApplicableOperations(long domainId) {
        if (!dbOperations.queryIsHost(domainId)) {
            return Collections.emptySet();
        }
        List<Long> domainAndAscendantIds =
                NodePathUtils.extractIdsAsList(treeRepository.getNodePath(domainId));
        return new HashSet<>(dbOperations.getNamedParameterJdbcOperations().queryForList(
                "SELECT operation.id " +
                        "FROM domain_tree AS ascendant " +
                        "JOIN policy_table_rows AS tr ON tr.domain_id = ascendant.id " +
                        "JOIN installation_operations AS operation ON operation.policy_table_row_id = tr.id " +
                        "JOIN product_versions AS version ON version.domain_id = :hostId AND " +
                        "operation.target_product_oid_id = version.product_oid_id AND " +
                        "operation.target_product_version = version.version " +
                        "WHERE ascendant.id IN (:domainAndAscendantIds)" +
                        "UNION ALL " +
                        "SELECT operation.id " +
                        "FROM domain_tree AS ascendant " +
                        "JOIN policy_table_rows AS tr ON tr.domain_id = ascendant.id " +
                        "JOIN installation_operations AS operation ON operation.policy_table_row_id = tr.id AND " +
                        "operation.target_product_oid_id IS NULL " +
                        "WHERE ascendant.id IN (:domainAndAscendantIds)",
                new ImmutableMap.Builder<String, Object>()
                        .put("hostId", domainId)
                        .put("domainAndAscendantIds", domainAndAscendantIds)
                        .build(),
                Long.class));
    }

    /**
     * Resolves the operation's config id through the batching reactor, then writes the package on
     * the elastic scheduler, so the stream writes run off the thread that completed the lookup. An
     * unknown operation ends with NotFoundException and nothing is written; an IOException
     * surfaces in the Mono as UncheckedIOException.
     */
    @Transactional(readOnly = true)
    public Mono<Void> exportOperationPackage(long operationId, OutputStream out) {
        return getOperationConfigId(operationId)
            .publishOn(Schedulers.elastic())
            .doOnNext(configId -> {
                try {
                    installationPackages.exportPackage(configId, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            })
            .then();
    }

    /**
     * Completes empty when the operation exists and is owned by the FSPMS user, and ends with an
     * error otherwise. It uses the same batched lookup as the export.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    public Mono<Void> checkOperationExists(long operationId) {
        return getOperationConfigId(operationId).then();
    }

    private Mono<Long> getOperationConfigId(long operationId) {
        // Mono.create defers the work, so a query is queued on each subscription rather than when
        // this method is called. The sink is answered later by process, or by the reactor's error
        // or backpressure handler.
        return Mono.create(sink -> queryReactor.emit(new OperationConfigQuery(operationId, sink)));
    }

    /**
     * Resolves a whole batch with one query. Grouping by id lets several callers that ask about
     * the same operation share one result row. Only operations owned by the built-in FSPMS user
     * are found.
     */
    private void process(List<OperationConfigQuery> queries) {
        Map<Long, List<OperationConfigQuery>> operationIdToQueries = new HashMap<>();
        queries.forEach(
                q -> operationIdToQueries.computeIfAbsent(q.operationId, id -> new ArrayList<>())
                        .add(q));

        // The IN list is built from the distinct ids in the batch.
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT op.id, config_id " +
                        "FROM installation_operations op JOIN policy_table_rows ON " +
                        "op.policy_table_row_id = policy_table_rows.id " +
                        "WHERE user_id = :user_id AND op.id IN(:operation_ids)",
                ImmutableMap.of("operation_ids", operationIdToQueries.keySet(),
                        "user_id", BuiltinUser.FSPMS.getUserId()),
                rs -> {
                    // Columns are read by position, in SELECT order: the operation id first, then
                    // config_id.
                    long operationId = rs.getLong(1);
                    long configId = rs.getLong(2);
                    operationIdToQueries.get(operationId).forEach(q -> q.complete(configId));
                });

        // This must run after the query: any query that no matching row completed is failed with
        // NotFoundException, so no caller is left waiting.
        queries.forEach(OperationConfigQuery::checkIfFound);
    }

    /**
     * Pairs an operation id with the sink of the Mono that waits for its config id. The complete
     * flag makes fail, complete and checkIfFound signal the sink at most once between them, so the
     * first outcome wins and later calls do nothing.
     */
    public static final class OperationConfigQuery implements Entity<Long> {

        private final long operationId;
        private final MonoSink<Long> sink;
        private boolean complete = false;

        OperationConfigQuery(long operationId, MonoSink<Long> sink) {
            this.operationId = operationId;
            this.sink = sink;
        }

        @Override
        public Long getId() {
            return operationId;
        }

        void fail(Throwable e) {
            if (!complete) {
                complete = true;
                sink.error(e);
            }
        }

        void complete(long configId) {
            if (!complete) {
                complete = true;
                sink.success(configId);
            }
        }

        void checkIfFound() {
            if (!complete) {
                complete = true;
                sink.error(
                        new NotFoundException("Installation operation with id=" + operationId +
                                " not found"));
            }
        }

        /**
         * Logs at debug level only when that level is enabled, then errors the sink with the
         * shared retry-later exception. It neither reads nor sets the complete flag.
         */
        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("Querying installation operationId={} was backpressured", operationId);
            }
            sink.error(RETRY_INSTALLATION_OPERATION_QUERY_LATER_EXCEPTION);
        }
    }
}
