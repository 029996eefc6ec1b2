/*
 * Turns the installation-operations acknowledgement table that a device reports in its status into
 * rows of operations_status for that device. doUpdateStatus stores the device id and parses each
 * acknowledged row into an (operation id, trap OID id, trap params JSON) triple in a set.
 * applyChanges then deletes stored rows that are absent from the report and inserts reported rows
 * not yet stored, or deletes all of the device's rows when no table arrived. Because these fields
 * carry state between the two calls, doUpdateStatus must run first for the same device.
 * saveOperationResult writes one result directly, outside that cycle.
 */
package com.telteno.fspms.service.installation;

import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.lang.IntegerUtils.parseInt;
import static com.telteno.common.lang.LongUtils.parseLong;
import static com.telteno.common.util.FCollections.asSet;
import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.Oid;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;
import com.telteno.fspms.status.AbstractDbStatusUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;

public class InstallationOperationsStatusTableUpdater extends AbstractDbStatusUpdater {

  private static final Logger logger = LoggerFactory.getLogger(thisClass());

  private static final String INSTALLATION_OPERATIONS_ACK_TABLE_OID = "1.3.6.1.4.1.2213.11.3.20.1.2";
  /**
   * Only rows with one of these two status values are recorded; rows with any other value are
   * skipped.
   */
  private static final int OPERATION_SUCCEEDED = 2;
  private static final int OPERATION_FAILED = 3;

  /**
   * Trap identifiers that are looked up in the OID dictionary as they stand, instead of being
   * parsed as a product and a number.
   */
  private static final Set<String> CHECK_AHEAD_STATUSES = asSet("Success", "InstallationFailed",
      "DownloadFailed", "InvalidSignature");

  /**
   * Maps dictionary ids to OID strings; getKey gives the id for an OID string, or null when the
   * string is absent.
   */
  private final BidiMap<Integer, String> oidDictionary;

  /**
   * Holds three-element lists, which compare by value, so a row read back from the database can be
   * matched against a reported one and removed.
   */
  private final Set<List<Object>> newInstallationOperationsStatus = new HashSet<>();
  private Long computerId;
  private boolean ackTableReceived = false;

  public InstallationOperationsStatusTableUpdater(DbOperations dbOperations,
      OidRepository oidRepository) {
    super(dbOperations);
    this.oidDictionary = requireNonNull(oidRepository).getOidDictionary();
  }

  @Override
  public void doUpdateStatus(Device device, StatusData statusData) {
    computerId = device.getId();
    final List<String[]> ackTable = getTableFromStatus(statusData, INSTALLATION_OPERATIONS_ACK_TABLE_OID);
    // A null table and an empty table both count as not received, which makes applyChanges clear
    // all of the device's rows.
    ackTableReceived = ackTable != null && !ackTable.isEmpty();

    if (ackTableReceived) {
      ackTable.forEach(this::addOperationStatus);
    }
  }

  /**
   * Column 0 holds the operation id and column 1 the status; columns 2 and 3 are read only for
   * failed rows. A parse failure drops just this row, and the cause has already been logged.
   */
  private void addOperationStatus(String... row) {
    try {
      int operationStatus = getOperationStatus(row[1]);

      boolean succeeded = operationStatus == OPERATION_SUCCEEDED;
      boolean failed = operationStatus == OPERATION_FAILED;

      if (succeeded || failed) {
        Long operationId = getOperationId(row[0]);
        // Successful rows carry a null trap id, which insertNewOperationStatus turns into
        // successful = true.
        Integer trapOidId = failed ? getTrapOidId(row[2]) : null;
        String trapParamsAsJson = failed ? parseTrapParams(row[3]) : null;

        newInstallationOperationsStatus.add(createOperationStatus(operationId, trapOidId, trapParamsAsJson));
      }
    } catch (InvalidInstallationOperationStatusException ignored) {
    }
  }

  private int getOperationStatus(String operationStatusStr)
      throws InvalidInstallationOperationStatusException {
    try {
      return parseInt(operationStatusStr);
    } catch (FNumberFormatException ex) {
      logger.warn("Invalid operation status: {}", operationStatusStr);
      throw new InvalidInstallationOperationStatusException();
    }
  }

  private Long getOperationId(String operationIdStr) throws InvalidInstallationOperationStatusException {
    try {
      return parseLong(operationIdStr);
    } catch (FNumberFormatException ex) {
      logger.warn("Invalid operation id: {}", operationIdStr);
      throw new InvalidInstallationOperationStatusException();
    }
  }

  private Integer getTrapOidId(String trapId) throws InvalidInstallationOperationStatusException {
    if (CHECK_AHEAD_STATUSES.contains(trapId)) {
      return oidDictionary.getKey(trapId);
    }

    // The identifier must split on whitespace into exactly two tokens: the product part and the
    // trap number. For a number of 5, the looked-up OID is productOid followed by ".2147483647.5".
    String[] trapIdParts = trapId.split("\\s+");
    if (trapIdParts.length != 2) {
      logger.warn("Invalid trap ID: {}", trapId);
      throw new InvalidInstallationOperationStatusException();
    }

    try {
      String productOid = Oid.getProductOid(trapIdParts[0]);

      if (productOid == null) {
        logger.warn("Invalid product OID: {}", trapIdParts[0]);
        throw new InvalidInstallationOperationStatusException();
      }

      String trapOid = productOid + ".2147483647." + parseInt(trapIdParts[1]);

      return oidDictionary.getKey(trapOid);
    } catch (IllegalArgumentException ex) {
      logger.warn("Invalid product OID: {}", trapIdParts[0]);
      throw new InvalidInstallationOperationStatusException();
    } catch (FNumberFormatException ex) {
      logger.warn("Invalid trap number: {}", trapIdParts[1]);
      throw new InvalidInstallationOperationStatusException();
    }
  }

  // Parameters are encoded as a sequence of "<length>:<value>" items
  private String parseTrapParams(String trapParamsStr) throws InvalidInstallationOperationStatusException {
    try {
      List<String> trapParams = new ArrayList<>();

      int colonPos;
      int paramSize;
      // Each item is a length, a colon, and that many characters. For example, "3:abc2:de" gives a
      // colon at 1 and "abc", then the search starts at 5 and gives "de", then it stops at 9,
      // producing ["abc","de"]. The check below skips a ':' found at the start position, so
      // "3:abc:2:de" gives the same result. Text with no further colon is ignored.
      for (int startSearch = 0; startSearch < trapParamsStr.length(); startSearch = colonPos + 1 + paramSize) {
        if (trapParamsStr.charAt(startSearch) == ':') {
          startSearch++;
        }

        colonPos = trapParamsStr.indexOf(':', startSearch);
        if (colonPos == -1) {
          break;
        }

        paramSize = parseInt(trapParamsStr.substring(startSearch, colonPos));
        trapParams.add(trapParamsStr.substring(colonPos + 1, colonPos + 1 + paramSize));
      }

      return JsonUtils.toJson(trapParams);
    } catch (FNumberFormatException ex) {
      logger.warn("Invalid trap parameters: {}", trapParamsStr);
      throw new InvalidInstallationOperationStatusException();
    }
  }

  @Override
  public void applyChanges() {
    if (ackTableReceived) {
      List<List<Object>> oldOperationsStatus = queryOldOperationStatus();
      cleanupOldOperationStatus(oldOperationsStatus);
      insertNewOperationStatus();
    } else {
      cleanAllOperationStatus();
    }
  }

  @Override
  public Set<String> getTableOidsForUpdate() {
    return Collections.singleton(INSTALLATION_OPERATIONS_ACK_TABLE_OID);
  }

  /**
   * Each stored row that equals a reported triple is removed from the new set, since it is already
   * saved. Every other stored row is returned as stale, leaving the set holding only reported rows
   * that still need inserting.
   */
  private List<List<Object>> queryOldOperationStatus() {
    List<List<Object>> oldOperationsStatus = new ArrayList<>();

    dbOperations.query(
        "SELECT operation_id, trap_oid_id, trap_params FROM operations_status WHERE domain_id = ?",
        (RowCallbackHandler) rs -> {
          Long operationId = (Long) rs.getObject(1);
          Integer trapOidId = (Integer) rs.getObject(2);
          String trapParamsAsJson = rs.getString(3);
          List<Object> oldOperationStatus = createOperationStatus(operationId, trapOidId, trapParamsAsJson);
          if (!newInstallationOperationsStatus.remove(oldOperationStatus)) {
            oldOperationsStatus.add(oldOperationStatus);
          }
        }, computerId);

    return oldOperationsStatus;
  }

  /**
   * Deletes by operation id, so when an operation's reported result changes, its old row is
   * removed here and the new one is inserted next.
   */
  private void cleanupOldOperationStatus(List<List<Object>> oldOperationsStatus) {
    if (!oldOperationsStatus.isEmpty()) {
      dbOperations.batchUpdate("DELETE FROM operations_status WHERE domain_id = ? AND operation_id = ?",
          oldOperationsStatus.stream()
              .map(status -> new Object[]{computerId, status.get(0)})
              .collect(Collectors.toList()));
    }
  }

  /**
   * INSERT ... SELECT from installation_operations inserts nothing for an operation id with no
   * such operation, so acknowledgements of unknown operations are dropped.
   */
  private void insertNewOperationStatus() {
    if (!newInstallationOperationsStatus.isEmpty()) {
      doIgnoringDeletedComputer(() ->
          dbOperations.batchUpdate(
              "INSERT INTO operations_status (domain_id, operation_id, successful, trap_oid_id, trap_params) " +
                  "SELECT ?, ?, ?, ?, ? FROM installation_operations WHERE id = ?",
              newInstallationOperationsStatus.stream()
                  .map(status -> {
                    Object operationId = status.get(0);
                    Object trapOidId = status.get(1);
                    Object trapParams = status.get(2);

                    return new Object[]{computerId, operationId, trapOidId == null, trapOidId, trapParams, operationId};
                  })
                  .collect(Collectors.toList())));
    }
  }

  /**
   * Used when no acknowledgement table arrived: every row of the device is removed.
   */
  private void cleanAllOperationStatus() {
    dbOperations.update("DELETE FROM operations_status WHERE domain_id = ?", computerId);
  }

  /**
   * The element order (id, trap id, params) is what the index reads in the other methods rely on.
   */
  private List<Object> createOperationStatus(Long operationId, Integer trapOidId, String trapParamsAsJson) {
    return asList(operationId, trapOidId, trapParamsAsJson);
  }

  /**
   * Replaces one operation's result for a host. It stores successful = true only for the exact
   * text "success", takes the trap id whose OID string equals the result (null if none), and
   * stores empty params. The row is inserted only if the operation exists.
   */
  public void saveOperationResult(long hostId, long commandId, String result) {
    dbOperations.update("DELETE FROM operations_status WHERE domain_id = ? AND operation_id = ?", hostId, commandId);
    dbOperations.update(
        "INSERT INTO operations_status (domain_id, operation_id, successful, trap_oid_id, trap_params) " +
            "SELECT ?, id, ?, ?, '[]' FROM installation_operations WHERE id = ?",
        hostId, StringUtils.equals(result, "success"), oidDictionary.getKey(result), commandId);
  }
}
