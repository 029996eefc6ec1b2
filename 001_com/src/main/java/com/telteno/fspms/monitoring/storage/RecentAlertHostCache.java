/*
 * Caches, per host id, the time of its newest unacknowledged security alert from the past day, so
 * host counts and host id lists for domain subtrees need no alert query. The cache is filled from
 * HostHavingAlertRepository after construction. RecentAlertsCacheEvent keeps it current, either
 * incrementally from new alerts or by a full reload, and a scheduled sweep prunes entries older
 * than a day every minute. Full reloads, and sweeps that remove entries, announce
 * HOST_ALERT_CACHE_UPDATED through EventSender.
 */
package com.telteno.fspms.monitoring.storage;

import com.telteno.common.io.FObjectOutputStream;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.monitoring.RecentAlertHostService;
import com.telteno.fspms.api.notification.EventType;
import com.telteno.fspms.domain.DomainTreeRepository;
import com.telteno.fspms.notification.EventSender;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RecentAlertHostCache implements RecentAlertHostService {
    private static final long REFRESH_PERIOD = 60000;
    /**
     * One day in milliseconds (86400000); it decides which alerts count as recent.
     */
    private static final long RECENT_ALERTS_PERIOD = TimeUnit.DAYS.toMillis(1);

    @VisibleForTesting
    final Map<Long, Long> lastAlertTimeByHostIdCache = new ConcurrentHashMap<>();

    private final DomainTreeRepository treeRepository;

    private final HostHavingAlertRepository repository;
    private final Clock clock;
    private final EventSender eventSender;

    public RecentAlertHostCache(DomainTreeRepository treeRepository, HostHavingAlertRepository repository,
                                Clock clock, EventSender eventSender) {
        this.treeRepository = treeRepository;
        this.repository = repository;
        this.clock = clock;
        this.eventSender = eventSender;
    }

    @PostConstruct
    private void loadCache() {
        loadCache(cacheEntry -> lastAlertTimeByHostIdCache.put(cacheEntry.getKey(), cacheEntry.getValue()));
    }

    @VisibleForTesting
    void loadCache(Consumer<Map.Entry<Long, Long>> consumer) {
        // The lower bound is now minus one day. Because the repository's comparison is exclusive,
        // an alert exactly one day old is not loaded.
        repository.fetchHostsHavingAlertAfter(clock.instant().minusMillis(RECENT_ALERTS_PERIOD).toEpochMilli(), Severity.SECURITY_ALERT, consumer);
    }

    @EventListener({RecentAlertsCacheEvent.class})
    public void reloadCache(RecentAlertsCacheEvent event) {
        // Incremental path: only unacknowledged security alerts reach updateCacheEntry, and no
        // entry is removed here.
        if (event.getNewAlerts() != null) {
            event.getNewAlerts()
                    .stream()
                    .filter(newAlert -> !newAlert.getAlert().isAck())
                    .filter(newAlert -> newAlert.getAlert().getSeverity().equals(Severity.SECURITY_ALERT))
                    .forEach(newAlert -> updateCacheEntry(newAlert.getDomainId(), newAlert.getAlert()));
            return;
        }

        // Full reload: fresh values are written before stale hosts are dropped, so concurrent
        // readers see the map grow and then shrink, never empty.
        Set<Long> freshHostIds = new HashSet<>();
        loadCache(cacheEntry -> {
            freshHostIds.add(cacheEntry.getKey());
            lastAlertTimeByHostIdCache.put(cacheEntry.getKey(), cacheEntry.getValue());
        });
        // Drops hosts that the query no longer returns, such as hosts whose recent alerts have all
        // been acknowledged.
        lastAlertTimeByHostIdCache.keySet().retainAll(freshHostIds);
        eventSender.sendLater(EventType.HOST_ALERT_CACHE_UPDATED);
    }

    /**
     * Counts the descendant hosts of the given domains that have a cache entry.
     */
    public long getHostCount(long... domainIds) {
        return treeRepository.getDescendantHosts(domainIds).stream()
                .filter(hostId -> lastAlertTimeByHostIdCache.keySet().contains(hostId))
                .count();
    }

    /**
     * Writes each matching host id as its own object, followed by a null terminator, so a reader
     * consumes ids until it reads null and needs no count up front. IOExceptions surface as
     * UncheckedIOException.
     */
    public void getAffectedHostIds(OutputStream outputStream, long... domainIds) {
        FObjectOutputStream objectStream = getSerializer(outputStream);

        treeRepository.getDescendantHosts(domainIds).stream()
                .filter(hostId -> lastAlertTimeByHostIdCache.keySet().contains(hostId))
                .forEach(serializeTo(objectStream));

        finish(objectStream);
    }

    private void updateCacheEntry(long domainId, Alert alert) {
        // Ignores alerts one day old or older. For an existing entry the later time wins: a cached
        // 5000 and a new 4000 leave 5000.
        if (clock.instant().minusMillis(RECENT_ALERTS_PERIOD).isBefore(Instant.ofEpochMilli(alert.getTime())))
            if (lastAlertTimeByHostIdCache.containsKey(domainId)) {
                lastAlertTimeByHostIdCache.computeIfPresent(domainId, (id, lastTime) -> Math.max(lastTime, alert.getTime()));
            } else {
                lastAlertTimeByHostIdCache.put(domainId, alert.getTime());
            }
    }

    @Scheduled(fixedRate = REFRESH_PERIOD)
    public void evictEntriesWithExpiredAlert() {
        Instant instant = clock.instant().minusMillis(RECENT_ALERTS_PERIOD);
        // Removes entries whose last alert is before now minus one day, and sends the update event
        // only when at least one entry was removed.
        if (lastAlertTimeByHostIdCache.entrySet()
                .removeIf(alertTimeByHostId -> instant.isAfter(Instant.ofEpochMilli(alertTimeByHostId.getValue())))) {
            eventSender.sendLater(EventType.HOST_ALERT_CACHE_UPDATED);
        }
    }

    private FObjectOutputStream getSerializer(OutputStream outputStream) {
        try {
            return new FObjectOutputStream(outputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Consumer<Long> serializeTo(FObjectOutputStream objectStream) {
        return id -> {
            try {
                objectStream.writeUnshared(id);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    private void finish(FObjectOutputStream objectStream) {
        try {
            objectStream.writeUnshared(null);
            objectStream.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
