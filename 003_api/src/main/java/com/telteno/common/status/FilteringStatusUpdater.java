/*
 * Wraps another updater so that the excluded oids never reach it. Each status passed in is copied
 * without those value and table oids, and each oid set the wrapped updater reports back has them
 * removed. Calls are forwarded one to one, so the caller's order of doUpdateStatus and
 * applyChanges is kept.
 */
package com.telteno.common.status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hides the given value and table oids from the wrapped updater, for oids stored by other
 * updaters.
 */
public class FilteringStatusUpdater implements StatusUpdater {

    private final StatusUpdater delegate;
    private final Set<String> excludedOids;

    public FilteringStatusUpdater(StatusUpdater delegate, Set<String> excludedOids) {
        this.delegate = delegate;
        this.excludedOids = excludedOids;
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        delegate.doUpdateStatus(device, filter(statusData));
    }

    @Override
    public void applyChanges() {
        delegate.applyChanges();
    }

    @Override
    public Set<String> getStatusOidsForUpdate() {
        return without(delegate.getStatusOidsForUpdate());
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return without(delegate.getTableOidsForUpdate());
    }

    @Override
    public boolean updateNeeded(StatusData statusData) {
        return delegate.updateNeeded(filter(statusData));
    }

    @Override
    public Set<String> getMissingStatusOids(StatusData statusData) {
        return without(delegate.getMissingStatusOids(filter(statusData)));
    }

    /**
     * Both maps are copied before keys are removed, so the caller's StatusData is left unchanged
     * for other updaters. The full-status flag is carried over, so the wrapped updater still sees
     * a full status as full.
     */
    private StatusData filter(StatusData statusData) {
        final Map<String, String> values = new HashMap<>(statusData.getOidToValueMap());
        final Map<String, List<String[]>> tables = new HashMap<>(statusData.getOidToTableMap());
        values.keySet().removeAll(excludedOids);
        tables.keySet().removeAll(excludedOids);
        return new StatusData(values, tables, statusData.isFullStatus());
    }

    private Set<String> without(Set<String> oids) {
        final Set<String> result = new HashSet<>(oids);
        result.removeAll(excludedOids);
        return result;
    }
}
