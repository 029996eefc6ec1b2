package com.telteno.fspms.status;

/**
 * Collects the status values uploaded by one host and applies them to its stored status.
 */
public interface StatusUpdater {

    /**
     * Values are only collected here; nothing is stored until applyChanges.
     */
    void addValue(String oid, String value);

    /**
     * Stores the added values and removes the stored values that were not added and that the filter
     * selects; each change is reported to the callback.
     */
    void applyChanges(StatusCleanupFilter cleanupFilter, ChangedStatusCallback changedStatusCallback);
}
