/*
 * Fans one status out to several updaters. doUpdateStatus picks, in constructor order, the
 * updaters whose updateNeeded accepts the status, remembers them and passes the status to each.
 * applyChanges then writes only those updaters. The oid queries report the union over all
 * updaters.
 */
package com.telteno.common.status;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Passes each status to every updater that needs it, in the given order.
 */
public class MulticastingStatusUpdater implements StatusUpdater {

    private final List<StatusUpdater> updaters;
    /**
     * State shared between doUpdateStatus and applyChanges; a second doUpdateStatus before
     * applyChanges replaces the remembered list.
     */
    private List<StatusUpdater> pending = Collections.emptyList();

    public MulticastingStatusUpdater(StatusUpdater... updaters) {
        this.updaters = Arrays.asList(updaters);
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        pending = updaters.stream().filter(u -> u.updateNeeded(statusData)).collect(Collectors.toList());
        pending.forEach(u -> u.doUpdateStatus(device, statusData));
    }

    @Override
    public void applyChanges() {
        try {
            pending.forEach(StatusUpdater::applyChanges);
        } finally {
            // Cleared even when an updater throws, so a later applyChanges without a new
            // doUpdateStatus writes nothing.
            pending = Collections.emptyList();
        }
    }

    @Override
    public Set<String> getStatusOidsForUpdate() {
        return union(StatusUpdater::getStatusOidsForUpdate);
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return union(StatusUpdater::getTableOidsForUpdate);
    }

    @Override
    public boolean updateNeeded(StatusData statusData) {
        return updaters.stream().anyMatch(u -> u.updateNeeded(statusData));
    }

    @Override
    public Set<String> getMissingStatusOids(StatusData statusData) {
        return union(u -> u.getMissingStatusOids(statusData));
    }

    private Set<String> union(Function<StatusUpdater, Set<String>> oids) {
        return updaters.stream().flatMap(u -> oids.apply(u).stream()).collect(Collectors.toCollection(HashSet::new));
    }
}
