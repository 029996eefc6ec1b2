package com.telteno.common.status;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Base of status updaters with no declared oids and helpers for subclasses.
 */
public abstract class AbstractStatusUpdater implements StatusUpdater {

    private static final Logger logger = LoggerFactory.getLogger(AbstractStatusUpdater.class);

    @Override
    public Set<String> getStatusOidsForUpdate() {
        // With empty oid sets, updateNeeded is true only for a full status unless a subclass
        // overrides these.
        return Collections.emptySet();
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.emptySet();
    }

    /**
     * The table with the oid, null when the status does not carry it.
     */
    protected List<String[]> getTableFromStatus(StatusData statusData, String tableOid) {
        // Callers must handle null. In a partial status, null only means the table was not
        // reported.
        return statusData.getOidToTableMap().get(tableOid);
    }

    /**
     * Runs a write that references the device; when the device was deleted in the meantime the
     * write fails on its foreign key and is skipped.
     */
    protected void doIgnoringDeletedComputer(Runnable action) {
        // Only DataIntegrityViolationException is skipped, and it is logged at debug. Every other
        // failure propagates to the caller.
        try {
            action.run();
        } catch (DataIntegrityViolationException e) {
            logger.debug("Status not stored, the device has been deleted", e);
        }
    }
}
