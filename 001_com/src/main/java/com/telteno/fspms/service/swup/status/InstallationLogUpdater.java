/*
 * Maintains the software update installation log table and related computer operations from host
 * status reports, on top of the shared logic in AbstractInstallationLogUpdater. For each host,
 * doUpdateStatus first loads the host's acknowledged operations whose updates already appear in
 * its log; if the status carries no installation log table, the host is queued for a full log wipe
 * and those operations are queued for deletion, otherwise processing passes to the superclass. The
 * queued work runs later in dropAllHostUpdatesIfIrrelevant and dropAllHostOperationsIfIrrelevant,
 * and checkStartedOperations reads the operation map loaded by doUpdateStatus, so it must follow
 * that call for the same host.
 */
package com.telteno.fspms.service.swup.status;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.SimpleJdbcBatchUpdater;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.db.DbOperations;
import com.telteno.psp.backend.missingupdates.AbstractInstallationLogUpdater;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.InstallationResult;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Software update installation log updater.
 */
public class InstallationLogUpdater extends AbstractInstallationLogUpdater {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;
    /**
     * Collects (host id, operation id) pairs through addArgs from doUpdateStatus and
     * checkStartedOperations; the rows are deleted only when dropAllHostOperationsIfIrrelevant
     * calls batchUpdate.
     */
    private final JdbcBatchUpdater rottenOperationsCleaner;
    /**
     * Operation id to the update ids it installed, for the host last passed to doUpdateStatus;
     * replaced on every call and null before the first one.
     */
    private Map<Long, List<Integer>> operationIdToPrevInstalledUpdates;

    /**
     * Hosts whose status had no installation log table; it grows across doUpdateStatus calls, is
     * emptied only by dropAllHostUpdatesIfIrrelevant, and may hold the same id twice.
     */
    private final List<Long> hostsWithIrrelevantUpdates = new ArrayList<>();

    public InstallationLogUpdater(
            DbOperations dbOperations,
            CommonSoftwareUpdateService softwareUpdateService,
            ApplicationEventPublisher eventPublisher) {
        // The superclass gets a method reference, so it obtains the named-parameter JDBC
        // operations from dbOperations when it calls it rather than here.
        super(dbOperations::getNamedParameterJdbcOperations, softwareUpdateService, eventPublisher);

        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.rottenOperationsCleaner = new SimpleJdbcBatchUpdater(dbOperations,
                "DELETE FROM computer_operations WHERE computer_id = ? AND operation_id = ?");
    }

    protected String getInstallationLogTableName() {
        return "software_update_installation_log";
    }

    @Override
    public void doUpdateStatus(Device host, StatusData statusData) {
        // Loaded before the branch because the missing-table path uses it right away and
        // checkStartedOperations reads it afterwards.
        this.operationIdToPrevInstalledUpdates = getOperationIdToPrevInstalledUpdates(host.getId());
        if (!isTableReceived(statusData)) {
            hostsWithIrrelevantUpdates.add(host.getId());
            // Every acknowledged operation whose updates are logged for this host is queued for
            // removal from computer_operations, alongside the host's queued log wipe.
            operationIdToPrevInstalledUpdates.forEach((k, v) -> rottenOperationsCleaner.addArgs(host.getId(), k));
        } else {
            super.doUpdateStatus(host, statusData);
        }
    }

    private Map<Long, List<Integer>> getOperationIdToPrevInstalledUpdates(long hostId) {
        Map<Long, List<Integer>> opIdToPrevInstalledUpdates = new HashMap<>();
        // Only operations in ACKED status linked to an update already present in this host's
        // installation log are returned; an operation linked to several such updates yields one
        // row per update.
        dbOperations.query(
                "SELECT co.operation_id, suop.software_update_id FROM computer_operations co "
                        + "JOIN software_update_operations suop ON co.operation_id = suop.operation_id "
                        + "JOIN software_update_installation_log il ON il.software_update_id = suop.software_update_id AND il.computer_id = co.computer_id "
                        + "WHERE co.computer_id = ? AND co.status = ? ORDER BY operation_id",
                (ResultSet rs) -> {
                    long operationId = rs.getLong(1);
                    int swUpdateId = rs.getInt(2);
                    List<Integer> installedSwupUpdateIds = opIdToPrevInstalledUpdates
                            .compute(operationId, (id, list) -> list == null ? new ArrayList<>() : list);
                    installedSwupUpdateIds.add(swUpdateId);
                }, hostId, OperationStatus.ACKED.getId());
        return opIdToPrevInstalledUpdates;
    }

    private boolean isTableReceived(StatusData statusData) {
        List<String[]> table = getTableFromStatus(statusData, "1.3.6.1.4.1.2213.59.2.30.20");
        // A null or empty table both count as not received.
        return table != null && !table.isEmpty();
    }

    protected Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant() {
        // With nothing queued, no query or delete runs and an empty map is returned.
        if (hostsWithIrrelevantUpdates.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Integer>> hostIdToUpdateIds = new HashMap<>();
        // The log rows are read before the delete so the caller gets each wiped host's update ids,
        // e.g. host 4 with updates 10 and 12 gives 4 -> [10, 12].
        dbOperations.getNamedParameterJdbcOperations()
                .query("SELECT * FROM software_update_installation_log WHERE computer_id in (:ids)",
                        ImmutableMap.of("ids", hostsWithIrrelevantUpdates), (ResultSet rs) -> {
                            long hostId = rs.getLong("computer_id");
                            int updateId = rs.getInt("software_update_id");
                            if (!hostIdToUpdateIds.containsKey(hostId)) {
                                hostIdToUpdateIds.put(hostId, new ArrayList<>());
                            }
                            hostIdToUpdateIds.get(hostId).add(updateId);
                        });

        List<Object[]> args = hostsWithIrrelevantUpdates.stream()
                .map(id -> new Object[]{id})
                .collect(Collectors.toList());
        // One DELETE per queued host id; a duplicated id simply finds nothing left to delete the
        // second time.
        dbOperations.batchUpdate("DELETE FROM software_update_installation_log WHERE computer_id = ?", args);
        hostsWithIrrelevantUpdates.clear();
        return hostIdToUpdateIds;
    }

    protected void dropAllHostOperationsIfIrrelevant() {
        rottenOperationsCleaner.batchUpdate();
    }

    protected void deleteOldLogEntries(Map<Long, IntList> hostLogEntriesToDelete) {
        // Flattens each host's update ids into (host id, update id) parameter pairs, e.g. 4 ->
        // [10, 12] gives (4, 10) and (4, 12).
        dbOperations.batchUpdate("DELETE FROM software_update_installation_log "
                        + "WHERE computer_id = ? AND software_update_id = ?",
                hostLogEntriesToDelete.entrySet().stream()
                        .flatMap(entry -> entry.getValue().stream()
                                .map(updateId -> FCollections.asArray((Number)entry.getKey(), updateId)))
                        .collect(Collectors.toList()));
    }

    protected void updateExistingLogEntries(Map<Long, Map<String, InstallationLogEntry>> hostLogEntriesToUpdate) {
        // Parameters come from updateQueryArgs in the order result, time, extended result, host
        // id, update id, matching the three SET columns followed by the two WHERE columns.
        dbOperations.batchUpdate("UPDATE software_update_installation_log SET "
                        + "installation_result = ?, installation_time = ?, installation_result_ext = ? "
                        + "WHERE "
                        + "computer_id = ? AND software_update_id = ?",
                updateQueryArgs(hostLogEntriesToUpdate));
    }

    protected void insertNewLogEntries(Map<Long, Map<String, InstallationLogEntry>> hostIdToUpdatesMap) {
        // The column list follows the same order as the UPDATE parameters, so both statements
        // share updateQueryArgs.
        dbOperations.batchUpdate("INSERT INTO software_update_installation_log ("
                        + "installation_result, installation_time, installation_result_ext, computer_id, software_update_id) "
                        + "VALUES (?, ?, ?, ?, ?)",
                updateQueryArgs(hostIdToUpdatesMap));
    }

    protected void checkStartedOperations(long hostId, Set<String> digests) {
        // An operation is queued for deletion only when none of its installed updates has a digest
        // among the digests passed in; one matching digest is enough to keep it.
        operationIdToPrevInstalledUpdates.entrySet().stream()
                .filter(entry -> entry.getValue().stream()
                        .noneMatch(id -> {
                            String prevDigest = softwareUpdateDigestDictionary.get(id);
                            return digests.contains(prevDigest);
                        }))
                .forEach(entry -> rottenOperationsCleaner.addArgs(hostId, entry.getKey()));
    }

    private List<Object[]> updateQueryArgs(Map<Long, Map<String, InstallationLogEntry>> hostLogEntries) {
        // Log entries are keyed by digest; a digest the dictionary cannot map to an update id is
        // logged as a warning and dropped rather than producing a row.
        return hostLogEntries.entrySet().stream()
                .flatMap(hostEntry -> hostEntry.getValue().entrySet().stream()
                        .filter(logEntry -> Optional.ofNullable(softwareUpdateDigestDictionary.getKey(logEntry.getKey()))
                                .map(updateId -> true)
                                .orElseGet(() -> {
                                    logger.warn("Software update installation log of hostId={} contains an unknown update=\"{}\".",
                                            hostEntry.getKey(), logEntry.getKey());
                                    return false;
                                }))
                        .map(logEntry -> logEntryToArgs(
                                hostEntry.getKey(),
                                softwareUpdateDigestDictionary.getKey(logEntry.getKey()),
                                logEntry.getValue())))
                .collect(Collectors.toList());
    }

    private Object[] logEntryToArgs(Long computerId, Integer updateId, InstallationLogEntry logEntry) {
        final InstallationResult installationResult = logEntry.getInstallationResult();
        // A missing installation result is written as a null column value.
        final Integer installationResultId = installationResult != null ? installationResult.getId() : null;
        final Long installationTime = logEntry.getTimestampMillis();
        return FCollections.asArray(installationResultId, installationTime, logEntry.getExtendedInstallationResult(),
                computerId, updateId);
    }
}
