package com.telteno.common.status;

import java.util.Collections;
import java.util.Set;

/**
 * Stores one kind of device status. {@link #status} runs one update: the status is taken with
 * {@link #doUpdateStatus} and written with {@link #applyChanges}.
 */
public interface StatusUpdater {

    /**
     * Collects the status. Writing belongs to applyChanges, which status calls right after.
     */
    void doUpdateStatus(Device device, StatusData statusData);

    void applyChanges();

    /**
     * Value oids this updater stores.
     */
    Set<String> getStatusOidsForUpdate();

    /**
     * Table oids this updater stores.
     */
    Set<String> getTableOidsForUpdate();

    /**
     * True for a full status, and for a status that carries any of the oids of this updater.
     */
    default boolean updateNeeded(StatusData statusData) {
        // A full status always needs an update. A partial one needs it only if it shares an oid
        // with this updater, so empty oid sets never match.
        return statusData.isFullStatus()
                || statusData.getOidToValueMap().keySet().stream().anyMatch(getStatusOidsForUpdate()::contains)
                || statusData.getOidToTableMap().keySet().stream().anyMatch(getTableOidsForUpdate()::contains);
    }

    /**
     * Value oids that are absent from a partial status but needed to store it; the caller adds
     * their stored values.
     */
    default Set<String> getMissingStatusOids(StatusData statusData) {
        return Collections.emptySet();
    }

    default void status(Device device, StatusData statusData) {
        // When no update is needed, both steps are skipped.
        if (updateNeeded(statusData)) {
            doUpdateStatus(device, statusData);
            applyChanges();
        }
    }
}
