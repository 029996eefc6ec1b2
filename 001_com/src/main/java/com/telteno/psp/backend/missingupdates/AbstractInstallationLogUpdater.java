/*
 * Compares what hosts report in their installation log table with the rows stored for them and
 * keeps the stored rows in step. Each doUpdateStatus call parses one host's rows into entries
 * keyed by update digest and keeps them in reportedLogs, replacing that host's earlier report.
 * applyChanges then loads the stored rows of every reported host, splits the differences into
 * deletes, updates and inserts for the subclass to write, and clears reportedLogs. Hosts whose
 * whole log the subclass drops are merged into the removed part of the event.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.InstallationResult;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Keeps a host installation log table equal to the installation log hosts report. doUpdateStatus
 * collects the entries of each host by update digest; applyChanges inserts new entries, updates
 * changed ones, deletes the ones no longer reported and publishes an
 * UpdateInstallationStatusEvent.
 * <p>
 * Table columns: 0 installation time, 1 bulletin id, 2 product, 3 service pack, 4 patch name,
 * 5 installation result, 6 status, 7 status code, 8 digest.
 */
public abstract class AbstractInstallationLogUpdater extends AbstractStatusUpdater {

    public static final String INSTALLATION_LOG_TABLE_OID = "1.3.6.1.4.1.2213.59.2.30.20";

    /**
     * Stored rows are read with this many host ids per IN list; 1,200 reported hosts take three
     * queries of 500, 500 and 200.
     */
    private static final int HOSTS_PER_QUERY = 500;
    /** Times below this are taken as epoch seconds. */
    private static final long MIN_EPOCH_MILLIS = 1_000_000_000_000L;

    /**
     * Obtained from the supplier at each query rather than held.
     */
    private final Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations;
    /**
     * Maps update id to digest; getKey turns a reported digest back into the update id that the
     * stored rows use.
     */
    protected final BidiMap<Integer, String> softwareUpdateDigestDictionary;
    private final ApplicationEventPublisher eventPublisher;

    /** Host id to its reported entries by digest, since the last applyChanges. */
    private final Map<Long, Map<String, InstallationLogEntry>> reportedLogs = new LinkedHashMap<>();

    protected AbstractInstallationLogUpdater(Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations,
                                             CommonSoftwareUpdateService softwareUpdateService,
                                             ApplicationEventPublisher eventPublisher) {
        this.namedParameterJdbcOperations = namedParameterJdbcOperations;
        this.softwareUpdateDigestDictionary = softwareUpdateService.getSoftwareUpdateDigestDictionary();
        this.eventPublisher = eventPublisher;
    }

    /**
     * Table with computer_id, software_update_id, installation_result, installation_time and
     * installation_result_ext columns.
     */
    protected abstract String getInstallationLogTableName();

    /**
     * Deletes the whole log of hosts whose report made it irrelevant; returns the deleted update
     * ids by host id.
     */
    protected abstract Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant();

    protected abstract void dropAllHostOperationsIfIrrelevant();

    protected abstract void deleteOldLogEntries(Map<Long, IntList> hostLogEntriesToDelete);

    protected abstract void updateExistingLogEntries(Map<Long, Map<String, InstallationLogEntry>> hostLogEntriesToUpdate);

    /**
     * May receive digests unknown to the digest dictionary; those cannot be stored.
     */
    protected abstract void insertNewLogEntries(Map<Long, Map<String, InstallationLogEntry>> hostIdToUpdatesMap);

    /**
     * Called from doUpdateStatus with the digests the host reported.
     */
    protected abstract void checkStartedOperations(long hostId, Set<String> digests);

    @Override
    public void doUpdateStatus(Device host, StatusData statusData) {
        Map<String, InstallationLogEntry> entries = new LinkedHashMap<>();
        // When the upload has no such table the host gets an empty map, so applyChanges deletes
        // every stored entry of that host.
        List<String[]> table = getTableFromStatus(statusData, INSTALLATION_LOG_TABLE_OID);
        if (table != null) {
            for (String[] row : table) {
                InstallationLogEntry entry = parseLogEntry(row);
                // When two rows have equal times the later row wins, because the merge keeps the
                // newer value on >=.
                if (entry != null) {
                    // The latest entry of an update wins.
                    entries.merge(entry.getDigest(), entry,
                            (a, b) -> b.getTimestampMillis() >= a.getTimestampMillis() ? b : a);
                }
            }
        }
        reportedLogs.put(host.getId(), entries);
        // Passes the digests after deduplication, so each update appears once.
        checkStartedOperations(host.getId(), entries.keySet());
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.singleton(INSTALLATION_LOG_TABLE_OID);
    }

    @Override
    public void applyChanges() {
        // Copied so the removals found below can be added without changing the map the subclass
        // returned.
        Map<Long, List<Integer>> removed = new LinkedHashMap<>(dropAllHostUpdatesIfIrrelevant());
        dropAllHostOperationsIfIrrelevant();
        Map<Long, List<UpdateInstallationStatus>> added = new LinkedHashMap<>();
        Map<Long, List<UpdateInstallationStatus>> updated = new LinkedHashMap<>();
        // If no host reported since the last call there is nothing to compare, and only the drops
        // above can produce an event.
        if (!reportedLogs.isEmpty()) {
            Map<Long, Map<Integer, InstallationLogEntry>> storedLogs = queryStoredLogs(reportedLogs.keySet());
            Map<Long, Map<String, InstallationLogEntry>> toInsert = new LinkedHashMap<>();
            Map<Long, Map<String, InstallationLogEntry>> toUpdate = new LinkedHashMap<>();
            Map<Long, IntList> toDelete = new LinkedHashMap<>();
            reportedLogs.forEach((hostId, entries) -> {
                Map<Integer, InstallationLogEntry> stored = storedLogs.getOrDefault(hostId, Collections.emptyMap());
                Set<Integer> reportedIds = new HashSet<>();
                entries.forEach((digest, entry) -> {
                    // A digest missing from the dictionary yields a null id. The entry is still
                    // passed for insertion, but it joins neither reportedIds nor the added event.
                    Integer updateId = softwareUpdateDigestDictionary.getKey(digest);
                    InstallationLogEntry old = updateId != null ? stored.get(updateId) : null;
                    if (updateId != null) {
                        reportedIds.add(updateId);
                    }
                    if (old == null) {
                        toInsert.computeIfAbsent(hostId, id -> new LinkedHashMap<>()).put(digest, entry);
                        if (updateId != null) {
                            added.computeIfAbsent(hostId, id -> new ArrayList<>()).add(entry.toStatus(updateId));
                        }
                    } else if (!old.sameState(entry)) {
                        toUpdate.computeIfAbsent(hostId, id -> new LinkedHashMap<>()).put(digest, entry);
                        updated.computeIfAbsent(hostId, id -> new ArrayList<>()).add(entry.toStatus(updateId));
                    }
                });
                // A stored update the host no longer reports is deleted. For example, stored ids
                // {3, 7} and reported {3} delete 7.
                for (Integer updateId : stored.keySet()) {
                    if (!reportedIds.contains(updateId)) {
                        toDelete.computeIfAbsent(hostId, id -> new IntList()).add(updateId.intValue());
                        removed.computeIfAbsent(hostId, id -> new ArrayList<>()).add(updateId);
                    }
                }
            });
            // Cleared before the writes, so the next batch of uploads starts from an empty map.
            reportedLogs.clear();
            // The writes run in the order delete, update, insert, each only when it has entries.
            if (!toDelete.isEmpty()) {
                deleteOldLogEntries(toDelete);
            }
            if (!toUpdate.isEmpty()) {
                updateExistingLogEntries(toUpdate);
            }
            if (!toInsert.isEmpty()) {
                insertNewLogEntries(toInsert);
            }
        }
        // The event is published only when something was added, updated or removed, including the
        // hosts dropped above.
        if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty()) {
            eventPublisher.publishEvent(new UpdateInstallationStatusEvent(added, updated, removed));
        }
    }

    private Map<Long, Map<Integer, InstallationLogEntry>> queryStoredLogs(Collection<Long> hostIds) {
        Map<Long, Map<Integer, InstallationLogEntry>> stored = new HashMap<>();
        RowCallbackHandler collector = rs -> {
            // Read as objects so SQL NULL stays distinguishable: a null result gives a null
            // installation result and a null time gives 0.
            Number result = (Number) rs.getObject("installation_result");
            Number time = (Number) rs.getObject("installation_time");
            // Stored entries are keyed by update id, so their digest is left null.
            InstallationLogEntry entry = new InstallationLogEntry(null,
                    result != null ? resolveResult(result.intValue()) : null,
                    time != null ? time.longValue() : 0L,
                    rs.getString("installation_result_ext"));
            stored.computeIfAbsent(rs.getLong("computer_id"), id -> new HashMap<>())
                    .put(rs.getInt("software_update_id"), entry);
        };
        // Each chunk fills the same map through the shared callback.
        for (List<Long> chunk : Lists.partition(new ArrayList<>(hostIds), HOSTS_PER_QUERY)) {
            namedParameterJdbcOperations.get().query(
                    "SELECT computer_id, software_update_id, installation_result, installation_time, installation_result_ext FROM "
                            + getInstallationLogTableName() + " WHERE computer_id IN (:ids)",
                    Collections.singletonMap("ids", chunk), collector);
        }
        return stored;
    }

    private static InstallationResult resolveResult(int id) {
        // The enum parses the string form of the id.
        return InstallationResult.parse(String.valueOf(id));
    }

    private static String column(String[] row, int index) {
        // Missing trailing cells and blank cells both read as null.
        return index < row.length ? StringUtils.trimToNull(row[index]) : null;
    }

    /**
     * Null for a row without a valid time or without anything identifying the update.
     */
    private static InstallationLogEntry parseLogEntry(String[] row) {
        Long time = parseTimeMillis(column(row, 0));
        // These four default to empty strings so the digest can be computed from them.
        String bulletinId = StringUtils.defaultString(column(row, 1));
        String productName = StringUtils.defaultString(column(row, 2));
        String servicePackName = StringUtils.defaultString(column(row, 3));
        String patchName = StringUtils.defaultString(column(row, 4));
        String digest = column(row, 8);
        // A row needs a time and at least one of a digest, bulletin id, product or patch name; a
        // service pack name alone is not enough.
        if (time == null || (digest == null && bulletinId.isEmpty() && productName.isEmpty() && patchName.isEmpty())) {
            return null;
        }
        // A reported digest is upper-cased so one digest in either case gives one key; otherwise
        // the digest is computed from the four identifying cells.
        digest = digest != null
                ? digest.toUpperCase(Locale.ROOT)
                : SoftwareUpdate.computeDigest(bulletinId, productName, servicePackName, patchName);
        String status = column(row, 6);
        String code = column(row, 7);
        // Status "Failed" with code "5" gives "Failed (5)". With only one of them that one is
        // used; with neither the result is null.
        String extended = status != null && code != null ? status + " (" + code + ")" : status != null ? status : code;
        return new InstallationLogEntry(digest, InstallationResult.parse(column(row, 5)),
                time, extended);
    }

    private static Long parseTimeMillis(String value) {
        try {
            long time = Long.parseLong(value);
            // A value of 1,600,000,000 is below the threshold and becomes 1,600,000,000,000 ms;
            // values at or above it are kept as milliseconds.
            return time < MIN_EPOCH_MILLIS ? time * 1000L : time;
        } catch (NumberFormatException e) {
            // A missing or non-numeric time makes the row invalid.
            return null;
        }
    }

    /**
     * One reported installation log entry.
     */
    public static final class InstallationLogEntry {
        private final String digest;
        private final InstallationResult installationResult;
        private final long timestampMillis;
        private final String extendedInstallationResult;

        public InstallationLogEntry(String digest, InstallationResult installationResult, long timestampMillis,
                                    String extendedInstallationResult) {
            this.digest = digest;
            this.installationResult = installationResult;
            this.timestampMillis = timestampMillis;
            this.extendedInstallationResult = extendedInstallationResult;
        }

        public String getDigest() {
            return digest;
        }

        public InstallationResult getInstallationResult() {
            return installationResult;
        }

        public Long getTimestampMillis() {
            return timestampMillis;
        }

        public String getExtendedInstallationResult() {
            return extendedInstallationResult;
        }

        /**
         * The digest is left out because stored entries have none.
         */
        boolean sameState(InstallationLogEntry other) {
            return installationResult == other.installationResult
                    && timestampMillis == other.timestampMillis
                    && Objects.equals(extendedInstallationResult, other.extendedInstallationResult);
        }

        /**
         * Builds the status the event carries: update id, time and result.
         */
        UpdateInstallationStatus toStatus(int updateId) {
            return new UpdateInstallationStatus(updateId, timestampMillis, installationResult);
        }
    }
}
