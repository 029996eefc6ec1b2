/*
 * Keeps the missing_software_updates rows of each host in step with the missing updates table that
 * the host last reported. doUpdateStatus parses each report into update ids and buffers them per
 * host in reportedUpdates. applyChanges then diffs that buffer against the stored rows and empties
 * it. The diff inserts new pairs and hands vanished ones to the subclass for deletion. Changes
 * from both the diff and the subclass's irrelevance drop go out in one MissingUpdateChangedEvent.
 * The two calls share only the buffer, so reports pile up until applyChanges runs.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.Category;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.Severity;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.telteno.psp.service.su.Vendor;
import com.google.common.collect.Lists;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Keeps missing_software_updates equal to the missing updates table hosts report. doUpdateStatus
 * collects the reported updates of each host (storing updates and vendors seen for the first
 * time); applyChanges writes the difference for all collected hosts and publishes a
 * MissingUpdateChangedEvent.
 * <p>
 * Table columns: 0 digest, 1 bulletin id, 2 product, 3 service pack, 4 patch name, 5 timestamp,
 * 6 category, 7 severity, 8 vendor, 9 update name, 10 description URL, 11 CVE ids, 12 KB.
 */
public abstract class AbstractMissingUpdatesTableUpdater extends AbstractStatusUpdater {

    public static final String MISSING_UPDATES_TABLE_OID = "1.3.6.1.4.1.2213.59.2.20.20";

    /**
     * Caps the size of each IN list when reading stored rows, so a large batch of hosts is read in
     * several queries.
     */
    private static final int HOSTS_PER_QUERY = 500;

    protected final JdbcOperations jdbcOperations;
    private final Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations;
    private final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary;
    private final Map<String, Vendor> vendorDictionary;
    private final Clock clock;
    private final ApplicationEventPublisher eventPublisher;

    /** Host id to the ids of the updates it reported missing, since the last applyChanges. */
    private final Map<Long, Set<Integer>> reportedUpdates = new LinkedHashMap<>();

    protected AbstractMissingUpdatesTableUpdater(JdbcOperations jdbcOperations,
                                                 Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations,
                                                 CommonSoftwareUpdateService softwareUpdateService,
                                                 Clock clock,
                                                 ApplicationEventPublisher eventPublisher) {
        this.jdbcOperations = jdbcOperations;
        this.namedParameterJdbcOperations = namedParameterJdbcOperations;
        // Both dictionaries are fetched once here and then shared by every report this updater
        // parses.
        this.softwareUpdateDictionary = softwareUpdateService.getSoftwareUpdateDictionary();
        this.vendorDictionary = softwareUpdateService.getVendorDictionary();
        this.clock = clock;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Deletes all rows of hosts whose report made them irrelevant; returns the deleted update ids
     * by host id.
     */
    protected abstract Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant();

    /**
     * Batch inserter taking (update id, host id, timestamp) arguments.
     */
    protected abstract JdbcBatchUpdater createInserter(JdbcOperations jdbcOperations);

    protected abstract void deleteMissingUpdateRows(SoftwareUpdateRemovalCandidates removalCandidates);

    @Override
    public void doUpdateStatus(Device host, StatusData statusData) {
        // A set, so an update listed twice in one report is counted once; insertion order follows
        // the table rows.
        Set<Integer> updateIds = new LinkedHashSet<>();
        List<String[]> table = getTableFromStatus(statusData, MISSING_UPDATES_TABLE_OID);
        if (table != null) {
            for (String[] row : table) {
                SoftwareUpdate update = parseMissingUpdate(row);
                if (update != null) {
                    if (StringUtils.isNotBlank(update.getVendorName())) {
                        vendorDictionary.get(update.getVendorName());
                    }
                    // Stores unknown updates and refreshes details of known ones.
                    Integer updateId = softwareUpdateDictionary.getKey(update);
                    // A row whose update gets no id from the dictionary is dropped from the host's
                    // set.
                    if (updateId != null) {
                        updateIds.add(updateId);
                    }
                }
            }
        }
        // A later report from the same host replaces an earlier one in the batch. A missing table
        // gives an empty set, so every stored row of that host becomes a removal candidate.
        reportedUpdates.put(host.getId(), updateIds);
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.singleton(MISSING_UPDATES_TABLE_OID);
    }

    @Override
    public void applyChanges() {
        // Copied into a mutable map so the removals found by the diff below can be merged with the
        // rows the subclass already dropped.
        Map<Long, List<Integer>> removed = new LinkedHashMap<>(dropAllHostUpdatesIfIrrelevant());
        Map<Long, Map<Integer, Long>> added = new LinkedHashMap<>();
        // Without reports there is nothing to diff, but rows dropped by the subclass still reach
        // the event below.
        if (!reportedUpdates.isEmpty()) {
            Map<Long, Set<Integer>> storedUpdates = queryStoredUpdates(reportedUpdates.keySet());
            // One timestamp serves every insert of the batch and is the discovery time recorded in
            // the event.
            long now = clock.millis();
            JdbcBatchUpdater inserter = createInserter(jdbcOperations);
            SoftwareUpdateRemovalCandidates removalCandidates = new SoftwareUpdateRemovalCandidates();
            reportedUpdates.forEach((hostId, updateIds) -> {
                // A host with no stored rows gets an empty set, so all its reported ids are
                // inserted. For example, stored {1, 2} and reported {2, 3} insert 3 and make 1 a
                // removal candidate.
                Set<Integer> stored = storedUpdates.getOrDefault(hostId, Collections.emptySet());
                for (Integer updateId : updateIds) {
                    if (!stored.contains(updateId)) {
                        inserter.addArgs(updateId, hostId, now);
                        added.computeIfAbsent(hostId, id -> new LinkedHashMap<>()).put(updateId, now);
                    }
                }
                for (Integer updateId : stored) {
                    if (!updateIds.contains(updateId)) {
                        removalCandidates.add(hostId, updateId);
                        removed.computeIfAbsent(hostId, id -> new ArrayList<>()).add(updateId);
                    }
                }
            });
            // The buffer is emptied before the writes, so the next batch starts empty whether or
            // not the writes below succeed.
            reportedUpdates.clear();
            // Inserts are flushed before the subclass deletes the removal candidates.
            inserter.batchUpdate();
            deleteMissingUpdateRows(removalCandidates);
        }
        // No event is published for a batch that changed nothing.
        if (!added.isEmpty() || !removed.isEmpty()) {
            eventPublisher.publishEvent(new MissingUpdateChangedEvent(added, removed));
        }
    }

    /**
     * Returns host id to stored update ids; hosts without rows are left out of the map rather than
     * mapped to empty sets.
     */
    private Map<Long, Set<Integer>> queryStoredUpdates(Collection<Long> hostIds) {
        Map<Long, Set<Integer>> stored = new HashMap<>();
        // One collector serves all chunks, so every query adds into the same map: column 1 is the
        // host, column 2 the update.
        RowCallbackHandler collector = rs -> stored.computeIfAbsent(rs.getLong(1), id -> new HashSet<>()).add(rs.getInt(2));
        // For example, 1,200 hosts split into chunks of 500, 500 and 200, which makes three
        // queries.
        for (List<Long> chunk : Lists.partition(new ArrayList<>(hostIds), HOSTS_PER_QUERY)) {
            namedParameterJdbcOperations.get().query(
                    "SELECT computer_id, software_update_id FROM missing_software_updates WHERE computer_id IN (:ids)",
                    Collections.singletonMap("ids", chunk), collector);
        }
        return stored;
    }

    /**
     * Null for a row that identifies no update. Identifying fields are kept as "" when blank,
     * details as null.
     */
    private static SoftwareUpdate parseMissingUpdate(String[] row) {
        String digest = column(row, 0);
        String bulletinId = StringUtils.defaultString(column(row, 1));
        String productName = StringUtils.defaultString(column(row, 2));
        String servicePackName = StringUtils.defaultString(column(row, 3));
        String patchName = StringUtils.defaultString(column(row, 4));
        // The service pack alone never identifies an update. The digest stays null when blank,
        // while the other three fields are compared as empty strings.
        if (digest == null && bulletinId.isEmpty() && productName.isEmpty() && patchName.isEmpty()) {
            return null;
        }
        // Column 5, the timestamp, is not read, and the id starts as UNKNOWN_ID until the
        // dictionary assigns one.
        return new SoftwareUpdate(SoftwareUpdate.UNKNOWN_ID, digest, bulletinId, productName, servicePackName, patchName,
                Category.parse(column(row, 6)),
                Severity.parse(column(row, 7)),
                column(row, 8),
                column(row, 9),
                column(row, 10),
                column(row, 11),
                column(row, 12));
    }

    private static String column(String[] row, int index) {
        // Short rows and blank cells both give null; for example, column(row, 8) on a five-cell
        // row is null.
        return index < row.length ? StringUtils.trimToNull(row[index]) : null;
    }

    /**
     * Rows of missing_software_updates that hosts no longer report, grouped by host id.
     */
    public static final class SoftwareUpdateRemovalCandidates {
        /**
         * Keeps hosts in the order of their first removal, and each host's ids in the order they
         * were found.
         */
        private final Map<Long, IntList> hostToUpdates = new LinkedHashMap<>();

        /**
         * Package-private, so only code in this package adds candidates.
         */
        void add(long hostId, int updateId) {
            hostToUpdates.computeIfAbsent(hostId, id -> new IntList()).add(updateId);
        }

        /**
         * Returns a live view of the map's entries, not a copy.
         */
        public Set<Map.Entry<Long, IntList>> getHostToUpdates() {
            return hostToUpdates.entrySet();
        }
    }
}
