/*
 * Stores remote operations in the operations table and each host's state for them in
 * computer_operations. startOperation wraps the caller's HostSelector so that the first host
 * selected inserts the operation row. A host that already holds an identical operation in NEW
 * status has that link moved to the new id; every other host gets a new NEW link. Policy export
 * moves NEW links to SENT. Read methods either stream rows through ListSerializer or count hosts
 * per status. Cancelling removes links and then operations left with no link, and a scheduled job
 * deletes operations older than maxOperationAge.
 */
package com.telteno.fspms.operations;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.JdbcBatchUpdaters;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.db.tree.TreeRepository;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.EntityKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.Oid;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.spring.remoting.streaming.ListSerializer;
import com.telteno.commons.java.spring.security.SecurityContextUtils;
import com.telteno.fspms.api.domain.HostSelection;
import com.telteno.fspms.api.domain.HostSelectionInterceptor;
import com.telteno.fspms.api.domain.HostSelector;
import com.telteno.fspms.api.operations.ExtendedOperationStatus;
import com.telteno.fspms.api.operations.HostOperationStatus;
import com.telteno.fspms.api.operations.Operation;
import com.telteno.fspms.api.operations.OperationResult;
import com.telteno.fspms.api.operations.OperationService;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.api.operations.RemoteOperationType;
import com.telteno.fspms.api.policy.PolicyExportedListener;
import com.telteno.fspms.api.serial.SerialNumberService;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.service.policy.PoliciesImpl;

import java.io.OutputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service("operationService")
public class OperationServiceImpl implements OperationService, PolicyExportedListener {
  private final DbOperations dbOperations;
  private final TreeRepository treeRepository;
  private final PoliciesImpl policies;
  private final SerialNumberService serialNumberService;
  private final OidRepository oidRepository;
  /**
   * getKey maps an OID string to its numeric oid_dictionary id, and get maps the id back to the
   * string.
   */
  private final BidiMap<Integer, String> oidDictionary;
  private final TimeSource timeSource;
  private final NamedParameterQuerySplitter querySplitter;
  /**
   * Compared against timeSource.getTime(); read as milliseconds, the default 2592000000 is
   * 2592000000 / 86400000 = 30 days.
   */
  private final long maxOperationAge;

  public OperationServiceImpl(DbOperations dbOperations,
                              TreeRepository treeRepository,
                              PoliciesImpl policies,
                              SerialNumberService serialNumberService,
                              OidRepository oidRepository,
                              TimeSource timeSource,
                              @Value("${maxOperationAge: 2592000000}") long maxOperationAge) {
    this.dbOperations = dbOperations;
    this.treeRepository = treeRepository;
    this.policies = policies;
    this.serialNumberService = serialNumberService;
    this.oidRepository = oidRepository;
    this.oidDictionary = oidRepository.getOidDictionary();
    this.timeSource = timeSource;
    this.maxOperationAge = maxOperationAge;
    // Used for the queries with named IN-list parameters (:host_ids, :domainIds).
    this.querySplitter = new NamedParameterQuerySplitter(dbOperations::getNamedParameterJdbcOperations);
  }

  /**
   * Removes the links of this operation type for every node whose node_path begins with the
   * domain's path, then deletes every operation left with no link, including ones unrelated to
   * this call.
   */
  public void cancelOperation(long domainsId, String oid) {
    Objects.requireNonNull(oid);
    String domainPath = treeRepository.getNodePath(domainsId);
    dbOperations.update(
            "DELETE FROM computer_operations WHERE computer_id IN (SELECT id FROM domain_tree WHERE node_path LIKE '" + domainPath + "%') " +
                    "AND operation_id IN (SELECT op.id FROM operations op JOIN oid_dictionary od ON op.type_oid_id = od.id WHERE oid = ?)", oid);
    // No filter on type or domain: this sweeps every link-less row in operations.
    dbOperations.update(
            "DELETE FROM operations WHERE NOT EXISTS (SELECT * FROM computer_operations " +
                    "WHERE operation_id = operations.id)");
  }

  @Override
  public void cancelHostOperation(long hostId, long operationId) {
    // Removes a single host link; the next statement deletes the operation only if no other link
    // still refers to it.
    dbOperations.update("DELETE FROM computer_operations WHERE computer_id = ? AND operation_id = ?", hostId, operationId);
    dbOperations.update(
            "DELETE FROM operations WHERE NOT EXISTS (SELECT * FROM computer_operations " +
                    "WHERE operation_id = ?) AND id = ?", operationId, operationId);
  }

  /**
   * The type id must either resolve to a component MIB version OID or match a predefined
   * RemoteOperationType, in which case it is used as is. The resolved id only filters hosts; the
   * operation itself is stored under the original typeId.
   */
  public long startOperation(String typeId, Map<String, String> parameters, String resultOid, long... domainsId) {
    Objects.requireNonNull(domainsId);
    String operationTypeId = Oid.getMibVersionOid(typeId);
    if (operationTypeId == null && RemoteOperationType.match(typeId).isPresent()) {
      operationTypeId = typeId;
    }
    AssertUtils.checkParam(operationTypeId != null, "Invalid operation type id, must be either predefined ID or under a component OID");
    Integer operationTypeKeyId = oidDictionary.getKey(operationTypeId);
    // Host selection is deferred to this lambda, which the overload below runs through its
    // intercepting selector.
    return startOperation(typeId, parameters, resultOid, selection -> getRelatedHosts(operationTypeKeyId, selection, domainsId));
  }

  // Selects hosts that report the operation's component MIB version or report no MIB version at all
  private void getRelatedHosts(Integer operationComponentMibVersionOidId, HostSelection selection, long[] domainsId) {
    // Host ids expanded from the requested domains; the query below keeps only hosts that pass the
    // MIB version check.
    Collection<Long> hostIds = getInheritedHostIds(domainsId);
    // If the version-id list is null, IN (NULL) matches no status row, so NOT EXISTS holds and
    // every listed host qualifies.
    querySplitter.query(
        "SELECT DISTINCT host.id " +
            "FROM domain_tree AS host " +
            "WHERE host.id IN (:host_ids) AND (" +
            "EXISTS (" +
            "SELECT 1 FROM status WHERE domain_id = host.id AND oid_id = :comp_mib_ver_oid_id" +
            ") " +
            "OR NOT EXISTS (" +
            "SELECT 1 FROM status WHERE domain_id = host.id AND oid_id IN (:mib_version_oids)" +
            "))",
        "host_ids", hostIds,
        FCollections.asMap(
            FCollections.entry("comp_mib_ver_oid_id", operationComponentMibVersionOidId),
            FCollections.entry("mib_version_oids",
                FCollections.normalizeNullOrEmptyToNull(oidRepository.getMibVersionOidIds()))),
        rs -> selection.addHost(rs.getLong(1)));
  }

  /**
   * A single query sorts the requested ids: HOST nodes are kept directly, and any other node
   * contributes its node_path. Every HOST whose path begins with one of those paths is then added.
   * Ids that are not in domain_tree contribute nothing, and the set removes duplicates. For
   * example, host 5 plus a group with path P gives {5} together with all hosts under P.
   */
  private Collection<Long> getInheritedHostIds(long[] domainsId) {
    Set<Long> hostIds = new HashSet<>();
    Set<String> compositePaths = new HashSet<>();
    querySplitter.query("SELECT id, node_path, node_type = 'HOST' AS is_host FROM domain_tree WHERE id IN (:domainIds)", "domainIds", Arrays.stream(domainsId).boxed().collect(Collectors.toSet()), rs -> {
      long domainId = rs.getLong("id");
      String nodePath = rs.getString("node_path");
      if (rs.getBoolean("is_host")) {
        hostIds.add(domainId);
      } else {
        compositePaths.add(nodePath);
      }
    });
    // One query is issued per non-host path.
    compositePaths.forEach(compositePath -> hostIds.addAll(dbOperations.queryForList("SELECT id FROM domain_tree WHERE node_path LIKE CONCAT(?, '%') AND node_type = 'HOST'", Long.class, compositePath)));
    return hostIds;
  }


  @Override
  public long startOperation(String typeId, Map<String, String> parameters, String resultOid, HostSelector hostSelector)  {
    Objects.requireNonNull(typeId);
    Objects.requireNonNull(hostSelector);
    // resultOid may be blank, or else it must be a valid MIB OID.
    AssertUtils.checkParam(StringUtils.isBlank(resultOid) || Oid.isValidMibOid(resultOid));
    Map<String, String> validatedParameters = validateOperationParameters(parameters);

    // Empty parameter maps were turned into null during validation, so {} and null both store NULL
    // and compare as equal in the duplicate query.
    final String parametersAsJson = parametersToJson(validatedParameters);

    final Integer newOperationState = OperationStatus.NEW.getId();

    // Maps a host id to the id of its existing NEW operation with the same type, parameters and
    // result OID; if a host has several such operations, the last row read wins.
    final Map<Long, Long> computerDuplicatedOperations = new HashMap<>();

    //Search for already defined operations of the same type, if found don't create a new one, use matching existing instead
    dbOperations.query(
        "SELECT cop.computer_id, cop.operation_id " +
            "FROM computer_operations cop " +
            "JOIN operations op ON op.id = cop.operation_id " +
            "WHERE op.type_oid_id = ? " +
            "AND COALESCE(op.parameters, '') = COALESCE(?, '') " +
            "AND COALESCE(op.result_oid_id, -1) = COALESCE(?, -1) " +
            "AND cop.status = ?",
        rs -> {
          Long computerId = (Long) rs.getObject("computer_id");
          Long existingOperationId = (Long) rs.getObject("operation_id");
          computerDuplicatedOperations.put(computerId, existingOperationId);
        }, oidDictionary.getKey(typeId), parametersAsJson, oidDictionary.getKey(resultOid), newOperationState);

    //Group hosts which share same operation to an existing one and set the rest into NEW state
    final JdbcBatchUpdater newComputerOperationsUpdater = JdbcBatchUpdaters.createSplittingUpdater(dbOperations,
        "INSERT INTO computer_operations (operation_id, computer_id, status) VALUES (?, ?, ?)", 1000);

    // Both updaters buffer their arguments and write in chunks of 1000; the remaining rows are
    // written by the batchUpdate calls after selection ends.
    final JdbcBatchUpdater coalesceComputerOperationsUpdater = JdbcBatchUpdaters.createSplittingUpdater(dbOperations,
        "UPDATE computer_operations " +
            "SET operation_id = ? " +
            "WHERE operation_id = ? " +
            "AND computer_id = ?", 1000);

    // One-element holder so the anonymous class can set the id lazily; it stays null if no host is
    // ever selected.
    final Long[] operationId = new Long[1];

    final HostSelector affectedHostSelector = new HostSelectionInterceptor(hostSelector) {
      @Override
      protected void hostWasAdded(Long hostId) {
        // The operation row is inserted only when the first host arrives, so an empty selection
        // writes nothing to operations.
        insertOperationIfNeeded();

        Long duplicatedOperationId = computerDuplicatedOperations.get(hostId);
        if (duplicatedOperationId != null) {
          // Moves the host's existing NEW link from the duplicate operation to the new id instead
          // of inserting a second link; the old operation row is left in place here.
          coalesceComputerOperationsUpdater.addArgs(operationId[ 0 ], duplicatedOperationId, hostId);
        } else {
          newComputerOperationsUpdater.addArgs(operationId[ 0 ], hostId, newOperationState);
        }
      }

      private void insertOperationIfNeeded() {
        if (operationId[ 0 ] == null) {
          // The operation id comes from the serial number service, and start_time comes from
          // timeSource.
          long serialNumber = serialNumberService.getNextSerialNumber();
          dbOperations.insert("INSERT INTO operations (id, type_oid_id, parameters, result_oid_id, start_time) " +
              "VALUES (?, ?, ?, ?, ?)", serialNumber, oidDictionary.getKey(typeId), parametersAsJson, oidDictionary.getKey(resultOid), timeSource.getTime());
          operationId[ 0 ] = serialNumber;
        }
      }
    };

    // The wrapped selector is handed to policies while running as FSPMS_USER; hostWasAdded
    // receives the hosts selected through it.
    increasePolicyCounters(affectedHostSelector);
    // Must run after selection, since the buffered arguments use operationId[0], which is set only
    // during selection.
    coalesceComputerOperationsUpdater.batchUpdate();
    newComputerOperationsUpdater.batchUpdate();

    // Returns -1 when no host was selected and no operation was created.
    return operationId[ 0 ] == null ? -1L : operationId[ 0 ];
  }

  /**
   * An empty map becomes null. Otherwise a null key or value throws NullPointerException, and
   * every key must be a valid OID.
   */
  private Map<String, String> validateOperationParameters(Map<String, String> parameters) {
    if (parameters != null) {
      if (parameters.isEmpty()) {
        parameters = null;
      } else {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
          Objects.requireNonNull(entry.getKey());
          Objects.requireNonNull(entry.getValue());
          AssertUtils.checkParam(Oid.isValidOid(entry.getKey()));
        }
      }
    }
    return parameters;
  }

  private String parametersToJson(Map<String, String> parameters) {
    return parameters != null ? JsonUtils.toJson(parameters) : null;
  }

  private void increasePolicyCounters(HostSelector hostSelector) {
    // Counters are incremented under the FSPMS_USER identity rather than the caller's.
    SecurityContextUtils.runAs(AuthUtils.FSPMS_USER, () -> policies.increasePolicyCounters(hostSelector));
  }

  @Transactional(readOnly = true)
  public void getOperations(OutputStream output, long... domainsId) {
    ListSerializer serializer = new ListSerializer(output) {
      @Override
      protected Serializable mapRow(ResultSet resultSet) throws SQLException {
        return new Operation(resultSet.getLong(1), oidDictionary.get(resultSet.getObject(2)), resultSet.getString(3), oidDictionary.get(resultSet.getObject(4)), resultSet.getLong(5));
      }
    };
    Collection<Long> hostIds = getInheritedHostIds(domainsId);
    querySplitter.query("SELECT DISTINCT op.id, op.type_oid_id, op.parameters, op.result_oid_id, op.start_time FROM operations AS op JOIN computer_operations AS cop ON cop.operation_id = op.id WHERE cop.computer_id IN (:host_ids)", "host_ids", hostIds, serializer);
    // Called after the query so the serializer can complete its output stream.
    serializer.finish();
  }

  @Transactional(readOnly = true)
  public void getHostOperationsStatus(@NotNull OutputStream output, @NotNull String typeId, long domainsId) {
    // The domain path is used as a LIKE prefix, so every node whose path begins with it is
    // included.
    String domainPath = treeRepository.getNodePath(domainsId);
    Integer typeOidId = oidDictionary.getKey(typeId);

    ListSerializer serializer = new ListSerializer(output) {
      @Override
      protected Serializable mapRow(ResultSet rs) throws SQLException {
        long hostId = rs.getLong(1);
        long operationId = rs.getLong(2);
        String parameters = rs.getString(3);
        long startTime = rs.getLong(4);
        OperationStatus status = OperationStatus.resolveOperationStatusById(rs.getInt(5));
        // The result OID is not selected, so each operation carries null for it and typeId as
        // given.
        Operation operation = new Operation(operationId, typeId, parameters, null, startTime);
        // An operation_result text that is null or not an OperationResult constant resolves to
        // UNKNOWN_ERROR.
        OperationResult operationResult = EntityKt.resolveEnumQuietly(rs.getString(6), OperationResult.class, OperationResult.UNKNOWN_ERROR);
        return new HostOperationStatus(hostId, operation, status, operationResult);
      }
    };
    dbOperations.query(
            "SELECT computer_id, op.id, op.parameters, start_time, cop.status, cop.operation_result " +
                    "FROM domain_tree dt JOIN computer_operations cop ON dt.id = cop.computer_id " +
                    "JOIN operations op ON op.id = cop.operation_id " +
                    "WHERE op.type_oid_id = ? AND dt.node_path LIKE '" + domainPath + "%'" +
            "ORDER BY computer_id, op.id",
            serializer, typeOidId);
    serializer.finish();
  }

  @Transactional(readOnly = true)
  public ExtendedOperationStatus getOperationStatus(String typeId, long... domainsId) {
    Objects.requireNonNull(typeId);
    // Ids with no tree node are dropped, and if none remain the method returns null.
    List<String> domainPaths = Arrays.stream(domainsId).mapToObj(domainId -> treeRepository.getNodePathIfExists(domainId).orElse(null)).filter(Objects::nonNull).collect(Collectors.toList());
    if (domainPaths.isEmpty()) {
      return null;
    }
    Map<Long, String> resultsByHosts = new HashMap<>();
    // Array holder for the latest start_time, which calculateSummary writes into.
    long[] operationTime = {0};
    return calculateSummary(typeId, domainPaths, operationTime, resultsByHosts)
            .map(summary -> new ExtendedOperationStatus(summary, operationTime[0],
                    domainsId.length == 1 ? resultsByHosts.get(domainsId[0]) : null))
            .orElse(null);
  }

  private Optional<Map<OperationStatus, Long>> calculateSummary(String typeOid, List<String> domainPaths, long[] startTime, Map<Long, String> resultsByHosts) {
    Map<OperationStatus, Long> summary = new HashMap<>();
    // Builds one prefix LIKE per domain path, joined with OR, so a host under any of the domains
    // is matched.
    String nodePathsLikeClause = domainPaths.stream().map(domainPath -> "dt.node_path LIKE '" + domainPath + "%'").collect(Collectors.joining(" OR "));
    dbOperations.query(
            "SELECT dt.id, cop.status, start_time, cop.operation_result " +
        "FROM domain_tree dt " +
        "JOIN computer_operations cop ON dt.id = cop.computer_id " +
        "JOIN operations ON operations.id = cop.operation_id " +
        "JOIN oid_dictionary od ON od.id = operations.type_oid_id AND od.oid = ? " +
        "WHERE " + nodePathsLikeClause + " " +
        "ORDER BY dt.id, cop.status",
            rs -> {
              long hostId = rs.getLong(1);
              // Within a host, rows come in ascending status id, so the lowest status is counted.
              // For a later row of the same host, compute returns the current value, which is null
              // if that status has no entry yet and so keeps it out of the map. For example, host
              // 1 with NEW then SENT gives {NEW=1}.
              OperationStatus status = OperationStatus.resolveOperationStatusById(rs.getInt(2));
              // Count per status; a host already seen keeps the count as is, so with rows ordered
              // by host a host is counted only in the first status it shows.
              summary.compute(status, (os, i) -> resultsByHosts.containsKey(hostId) ? i : (i == null ? 1L : ++i));
              long operationTime = rs.getLong(3);
              // Keeps the largest start_time seen across all matched rows.
              startTime[0] = operationTime > startTime[0] ? operationTime : startTime[0];
              String result = rs.getString(4);
              // A NULL result on an ACKED row is reported as SUCCESS. Later rows overwrite earlier
              // ones, so each host keeps the result of its highest-status row.
              resultsByHosts.put(hostId, result == null && status == OperationStatus.ACKED ? OperationResult.SUCCESS.getId() : result);
            }, typeOid);
    // An empty map means no rows matched, and getOperationStatus then returns null.
    return summary.isEmpty() ? Optional.empty() : Optional.of(summary);
  }

  /**
   * Uses Spring's fixedDelay, so the default wait of 86400000 ms (one day) is measured from the
   * end of one run to the start of the next.
   */
  @Scheduled(fixedDelayString = "${operationCleanUpDelay:86400000}")
  public void cleanUpOperations() {
    // Deletes operations whose start_time is at or before now minus maxOperationAge; with the
    // default age and a time of 3000000000, rows at 408000000 or earlier go.
    dbOperations.update("DELETE FROM operations WHERE start_time <= ?", timeSource.getTime() - maxOperationAge);
  }

  @Override
  public void policyExported(long... domainsId) {
    // Builds one batch entry per given host id; only links in NEW status become SENT, and links in
    // other statuses are left unchanged.
    dbOperations.batchUpdate("UPDATE computer_operations SET status = ? WHERE computer_id = ? AND status = ?",
            Arrays.stream(domainsId).boxed().map(domainId -> new
                    Object[]{OperationStatus.SENT.getId(), domainId, OperationStatus.NEW.getId()})
                    .collect(Collectors.toList()));
  }
}
