/*
 * Maintains the missing_software_updates table from host status reports, extending
 * AbstractMissingUpdatesTableUpdater. Hosts whose report says the feature is off, or that carry no
 * missing-updates table, are queued instead of processed; dropAllHostUpdatesIfIrrelevant later
 * reads and deletes all their rows in one pass and returns what was removed. The remaining hooks
 * supply the SQL for inserting rows and for deleting individual host and update pairs.
 */
package com.telteno.fspms.service.swup.status;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.batch.SimpleJdbcBatchUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.IntList;
import com.telteno.fspms.db.DbOperations;
import com.telteno.psp.backend.missingupdates.AbstractMissingUpdatesTableUpdater;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.google.common.collect.ImmutableMap;

import java.sql.ResultSet;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Missing updates software updater status processor. Status OID 1.3.6.1.4.1.2213.59.2.10
 * reports whether the software update feature is enabled.
 */
public class MissingUpdatesTableUpdater extends AbstractMissingUpdatesTableUpdater {

    // Status value meaning the swup feature is enabled
    private static final String SU_ENABLED = "1";
    private final NamedParameterJdbcOperations namedParameterJdbcOperations;
    /**
     * Filled by doUpdateStatus and emptied only by dropAllHostUpdatesIfIrrelevant; a host reported
     * twice appears twice.
     */
    private final List<Long> hostsWithIrrelevantUpdates = new ArrayList<>();

    public MissingUpdatesTableUpdater(
            DbOperations dbOperations,
            CommonSoftwareUpdateService softwareUpdateService,
            Clock clock,
            ApplicationEventPublisher eventPublisher) {
        super(dbOperations, dbOperations::getNamedParameterJdbcOperations, softwareUpdateService, clock, eventPublisher);
        // Taken once here for the SELECT in dropAllHostUpdatesIfIrrelevant, while the superclass
        // receives a method reference it resolves itself.
        this.namedParameterJdbcOperations = dbOperations.getNamedParameterJdbcOperations();
    }

    @Override
    public void doUpdateStatus(Device host, StatusData statusData) {
        // If swup is disabled or no table was received, the host's missing updates are dropped
        if (isSwupDisabled(statusData) || !isTableReceived(statusData)) {
            hostsWithIrrelevantUpdates.add(host.getId());
            return;
        }
        super.doUpdateStatus(host, statusData);
    }

    private boolean isSwupDisabled(StatusData statusData) {
        String value = statusData.getOidToValueMap().get("1.3.6.1.4.1.2213.59.2.10");
        // Only the exact string "1" counts as enabled; an absent OID gives null and so counts as
        // disabled.
        return !SU_ENABLED.equals(value);
    }

    public Set<String> getStatusOidsForUpdate() {
        return Collections.singleton("1.3.6.1.4.1.2213.59.2.10");
    }

    private boolean isTableReceived(StatusData statusData) {
        List<String[]> table = getTableFromStatus(statusData, "1.3.6.1.4.1.2213.59.2.20.20");
        return table != null && !table.isEmpty();
    }

    protected Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant() {
        // An empty queue skips both the query and the delete and returns an empty map.
        if (hostsWithIrrelevantUpdates.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Integer>> hostIdToUpdateIds = new HashMap<>();
        // Rows are read before deleting so the returned map lists, per host, the update ids that
        // are about to be removed.
        namedParameterJdbcOperations
            .query("SELECT * FROM missing_software_updates WHERE computer_id in (:ids)",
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

        // jdbcOperations is inherited from the superclass; the deletes run as one batch with one
        // parameter set per queued host id.
        jdbcOperations.batchUpdate("DELETE FROM missing_software_updates WHERE computer_id=?", args);
        hostsWithIrrelevantUpdates.clear();
        return hostIdToUpdateIds;
    }

    protected JdbcBatchUpdater createInserter(JdbcOperations jdbcOperations) {
        // Parameter order is update id, host id, timestamp, unlike the host-first order used by
        // the deletes.
        return new SimpleJdbcBatchUpdater(jdbcOperations,
                "INSERT INTO missing_software_updates (software_update_id, computer_id, timestamp) VALUES (?, ?, ?)");
    }

    protected void deleteMissingUpdateRows(SoftwareUpdateRemovalCandidates removalCandidates) {
        Set<Map.Entry<Long, IntList>> hostToUpdates = removalCandidates.getHostToUpdates();
        // An empty candidate set skips the batch call entirely.
        if (!hostToUpdates.isEmpty()) {
            // Each host's IntList is flattened into (host id, update id) pairs matching the WHERE
            // clause order.
            jdbcOperations.batchUpdate("DELETE FROM missing_software_updates WHERE computer_id=? AND software_update_id=?",
                    hostToUpdates.stream()
                    .flatMap(entry -> entry.getValue().stream()
                            .map(updateId -> new Object[] { entry.getKey(), updateId}))
                    .collect(Collectors.toList()));
        }
    }
}
