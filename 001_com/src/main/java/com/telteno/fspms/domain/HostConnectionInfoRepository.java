/*
 * Writes host last-connection times to host_connection_info through a Reactor pipeline wired in
 * the constructor. Updates arrive either directly through the public updateLastConnectionTimes or
 * from source reactors, whose finished lists are turned into updates. Each update is emitted into
 * the shared reactor. That reactor is set to coalesce using a comparator on last connection time
 * and to write each processed list in one batch update. It then sends a deferred
 * DOMAIN_TREE_UPDATED event on success and only logs backpressured updates.
 */
package com.telteno.fspms.domain;

import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.notification.EventSender;
import com.telteno.fspms.utils.reactive.Reactor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.stereotype.Repository;

@Repository
public class HostConnectionInfoRepository {

    private final DbOperations dbOperations;
    private final Reactor<LastConnectionTimeUpdate> lastConnectionTimeUpdateReactor;

    public HostConnectionInfoRepository(
        final DbOperations dbOperations,
        final List<Reactor<? extends LastConnectionTimeUpdateSource>> sourceReactors,
        final Reactor<LastConnectionTimeUpdate> lastConnectionTimeUpdateReactor,
        final EventSender eventSender
    ) {
        this.dbOperations = dbOperations;
        this.lastConnectionTimeUpdateReactor = lastConnectionTimeUpdateReactor;

        for (final Reactor<? extends LastConnectionTimeUpdateSource> reactor : sourceReactors) {
            // doFinally hands each source reactor's list of sources to the private
            // updateLastConnectionTimes.
            reactor.doFinally(this::updateLastConnectionTimes);
        }

        lastConnectionTimeUpdateReactor.coalesceKeepingGreatest(Comparator.comparingLong(LastConnectionTimeUpdate::getLastConnectionTime));

        lastConnectionTimeUpdateReactor.process(this::processLastConnectionTimeUpdates);

        lastConnectionTimeUpdateReactor.onSuccess(updates -> eventSender.sendLater(EventType.DOMAIN_TREE_UPDATED));

        lastConnectionTimeUpdateReactor.onBackpressure(this::backpressured);
    }

    /**
     * Sources that return a null update are dropped before emitting.
     */
    private void updateLastConnectionTimes(final List<? extends LastConnectionTimeUpdateSource> sources) {
        updateLastConnectionTimes(
            sources
                .stream()
                .map(LastConnectionTimeUpdateSource::getLastConnectionTimeUpdate)
                .filter(Objects::nonNull)
                .toArray(LastConnectionTimeUpdate[]::new)
        );
    }

    private void processLastConnectionTimeUpdates(final List<LastConnectionTimeUpdate> updates) {
        // Each parameter array matches the placeholders in order: time first, then domain id.
        dbOperations.batchUpdate(
            "UPDATE host_connection_info SET last_connection_time = ? WHERE domain_id = ?",
            updates
                .stream()
                .map(u -> new Object[] {u.getLastConnectionTime(), u.getDomainId()})
                .collect(Collectors.toList())
        );
    }

    /**
     * A backpressured update is only logged at debug level; nothing here writes it.
     */
    private void backpressured(final LastConnectionTimeUpdate update, final Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Last connection time update for domainId={} was backpressured", update.getDomainId());
        }
    }

    public void updateLastConnectionTimes(final LastConnectionTimeUpdate... updates) {
        // Each update is emitted separately; an empty call emits nothing.
        Arrays.stream(updates).forEach(lastConnectionTimeUpdateReactor::emit);
    }
}
