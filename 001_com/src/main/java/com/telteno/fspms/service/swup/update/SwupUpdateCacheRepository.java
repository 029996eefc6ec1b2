/*
 * Records which software-update resources are cached, in two tables. swup_update_cache is keyed by
 * the SHA-256 hex of the resource URI. swup_manual_update_cache links manual update digests to
 * URLs and, once resolved, to a resource id. Availability checks, last-request-time updates and
 * manual link creation go through reactors whose batch handlers are registered in the constructor,
 * and each check answers its caller through a Mono sink. Download outcomes are written with an
 * insert-if-absent followed by an update-if-newer. The remaining queries list, locate and delete
 * cache rows for cleanup.
 */
package com.telteno.fspms.service.swup.update;

import com.telteno.common.lang.Entity;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.su.SwupCacheEntry;
import com.telteno.fspms.api.su.SwupManualCacheEntry;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.hostinterface.SwupUpdateDelivery;
import com.telteno.fspms.hostinterface.exceptions.NotAvailableResourceException;
import com.telteno.fspms.hostinterface.exceptions.NotModifiedException;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.service.cache.CacheResource;
import com.telteno.fspms.service.cache.DownloadCacheRepository;
import com.telteno.fspms.service.cache.DownloadResult;
import com.telteno.fspms.utils.TimeUpdate;
import com.telteno.fspms.utils.reactive.Reactor;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;

import static com.telteno.common.lang.AssertUtils.checkParam;
import static com.telteno.common.util.FCollections.asMap;
import static com.telteno.common.util.FCollections.entry;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Repository("swupUpdateCacheRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class SwupUpdateCacheRepository implements DownloadCacheRepository<SwupResourceQuery> {

    /**
     * One instance is shared by every backpressured check instead of being built per check.
     */
    private static final RetryLaterException RETRY_LATER_EXCEPTION
            = new RetryLaterException("Maximum number of concurrent swup update checks is exceeded");

    private final DbOperations dbOperations;

    private final TimeSource timeSource;
    private final Reactor<SwupUpdateCheck> swupUpdateCheckReactor;
    private final Reactor<SwupResourceQuery> swupResourceQueryReactor;
    private final Reactor<TimeUpdate> lastRequestTimeReactor;

    @Inject
    public SwupUpdateCacheRepository(DbOperations dbOperations,
                                     TimeSource timeSource,
                                     Reactor<SwupUpdateCheck> swupUpdateCheckReactor,
                                     Reactor<TimeUpdate> lastRequestTimeReactor,
                                     Reactor<SwupResourceQuery> swupResourceQueryReactor) {
        this.dbOperations = dbOperations;
        this.timeSource = timeSource;
        this.swupUpdateCheckReactor = swupUpdateCheckReactor;
        this.lastRequestTimeReactor = lastRequestTimeReactor;
        this.swupResourceQueryReactor = swupResourceQueryReactor;

        // All handlers are registered here, before any public method can emit. If a check batch
        // fails, every check in it is failed, but checks already answered stay as they are because
        // fail ignores completed checks.
        swupUpdateCheckReactor.process(this::checkIfResourcesAvailable);
        swupUpdateCheckReactor.onError((checks, e) -> checks.forEach(check -> check.fail(e)));
        swupUpdateCheckReactor.onBackpressure(SwupUpdateCheck::backpressured);

        // When pending time updates are coalesced, the one with the greatest time is kept, so an
        // older time in the same batch never overwrites a newer one.
        lastRequestTimeReactor.coalesceKeepingGreatest(Comparator.comparing(TimeUpdate::getTime));
        lastRequestTimeReactor.process(this::updateLastRequestTimes);
        lastRequestTimeReactor.onBackpressure(this::timeUpdateBackpressured);

        swupResourceQueryReactor.process(this::createLinkToUpdateIfNeeded);
        swupResourceQueryReactor.onBackpressure(this::swupResourceQueryBackpressured);
    }

    /**
     * The dropped update is only logged at debug level, so that row keeps its earlier last request
     * time until a later request gets through.
     */
    private void timeUpdateBackpressured(TimeUpdate timeUpdate, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Last request time update for id=\"{}\" was backpressured", timeUpdate.getId());
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public Mono<CacheResource> getResourceIfAvailable(SwupResourceQuery resourceQuery, Long lastModifiedResource) {
        if (resourceQuery.isManualDelivery() && Objects.nonNull(resourceQuery.getFsUpdateDigest())) {
            swupResourceQueryReactor.emit(resourceQuery);
        }
        return Mono.create(sink -> swupUpdateCheckReactor.emit(
                new SwupUpdateCheck(resourceQuery.getUri(),
                                    getResourceId(resourceQuery.getUri()),
                                    lastModifiedResource,
                                    sink)));
    }

    /**
     * Grouping by resource id lets several checks for the same URI in one batch be answered from a
     * single row.
     */
    private void checkIfResourcesAvailable(List<SwupUpdateCheck> checks) {
        Map<String, List<SwupUpdateCheck>> resourceIdToChecks = new HashMap<>();
        checks.forEach(check -> resourceIdToChecks
                .computeIfAbsent(check.getId(), k -> new ArrayList<>())
                .add(check));

        // The LEFT JOIN returns one row per matching manual link. When a resource has several
        // links, the first row answers its checks and the later rows find them already complete.
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT c.resource_id, available, last_modified, l.resource_id " +
                "FROM swup_update_cache c " +
                "LEFT JOIN swup_manual_update_cache l ON l.resource_id = c.resource_id " +
                "WHERE c.resource_id IN (:resource_ids)",
                ImmutableMap.of("resource_ids", resourceIdToChecks.keySet()),
                (RowCallbackHandler) rs -> {
                    String resourceId = rs.getString(1);
                    boolean available = rs.getBoolean(2);
                    Long resourceModified = (Long) rs.getObject(3);
                    // True when any manual link row carries this resource id.
                    Boolean linked = rs.getString(4) != null;

                    List<SwupUpdateCheck> swupUpdateChecks = resourceIdToChecks.get(resourceId);

                    // A row marked unavailable fails its checks with
                    // NotAvailableResourceException, whatever their modified-since value.
                    if (!available) {
                        swupUpdateChecks.forEach(SwupUpdateCheck::unavailable);
                    } else if (resourceModified != null) {
                        swupUpdateChecks.forEach(check -> {
                            // Example: modifiedSince 1000 against a stored 1000 gives notModified,
                            // while a stored 1001 completes with lastModified 1001. A null
                            // modifiedSince always counts as available.
                            if (Objects.nonNull(check.modifiedSince) &&
                                check.modifiedSince.compareTo(resourceModified) >= 0) {
                                check.notModified();
                            } else {
                                check.available(resourceId, resourceModified, linked);
                            }
                        });
                    } else {
                        // Without a stored last_modified the resource is reported available, even
                        // if the caller sent a modified-since value.
                        swupUpdateChecks.forEach(c -> c.available(resourceId, null, linked));
                    }
                });
        // Checks without a cached row complete with an empty result
        checks.forEach(SwupUpdateCheck::available);
    }

    @Override
    public void storeKnownResource(SwupResourceQuery resourceQuery, DownloadResult downloadResult) {
        // A 202 ACCEPTED reply counts as available even though the download itself failed.
        boolean available = !downloadResult.isFailed() || updateWasAcceptedForDownloadByUpstreamServer(downloadResult);
        Long lastModified = downloadResult.lastModified().orElse(null);
        Map<String, Object> args = FCollections.asMap(
                FCollections.entry("resource_id", getResourceId(resourceQuery.getUri())),
                FCollections.entry("url", resourceQuery.getUri().toASCIIString()),
                FCollections.entry("available", available),
                FCollections.entry("time", timeSource.getTime()),
                FCollections.entry("last_modified", lastModified));
        // Inserts only when no row exists yet. In that case the following UPDATE matches nothing,
        // because download_time equals :time rather than being less than it.
        dbOperations.getNamedParameterJdbcOperations().update(
                "INSERT INTO swup_update_cache (resource_id, url, available, download_time, " +
                "last_request_time, last_modified) " +
                "SELECT :resource_id, :url, :available, :time, :time, :last_modified FROM DUAL " +
                "WHERE NOT EXISTS(SELECT 1 FROM swup_update_cache WHERE resource_id = :resource_id)",
                args);
        // Rewrites an existing row only if its download_time is older than now. Example: a stored
        // 500 with time 600 is updated, but a stored 700 is left alone. A missing lastModified
        // stores null over any previous value.
        dbOperations.getNamedParameterJdbcOperations().update(
                "UPDATE swup_update_cache SET available=:available, download_time=:time, " +
                "last_request_time=:time, last_modified=:last_modified " +
                "WHERE resource_id=:resource_id AND download_time < :time",
                args);
    }

    private boolean updateWasAcceptedForDownloadByUpstreamServer(DownloadResult downloadResult) {
        return downloadResult.getHttpStatus() == HttpStatus.ACCEPTED;
    }

    private void swupResourceQueryBackpressured(SwupResourceQuery resourceQuery, Logger logger) {
        if (logger.isDebugEnabled()) {
            logger.debug("Swup resource query for id=\"{}\" was backpressured", resourceQuery.getId());
        }
    }

    /**
     * Existing digest-to-URL pairs are loaded first, so only pairs not yet stored get a new link
     * row.
     */
    private void createLinkToUpdateIfNeeded(List<SwupResourceQuery> manualDeliveryQueries) {
        Set<String> updateDigests = manualDeliveryQueries.stream()
                                                         .map(SwupResourceQuery::getFsUpdateDigest)
                                                         .collect(toSet());
        Map<String, List<String>> storedUrls = new HashMap<>();
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT software_update_digest, url FROM swup_manual_update_cache " +
                "WHERE software_update_digest IN (:ids)",
                ImmutableMap.of("ids", updateDigests),
                (RowCallbackHandler) rs -> {
                    final String digest = rs.getString(1);
                    final String url = rs.getString(2);
                    // Starts a list the first time a digest is seen and appends each of its URLs.
                    storedUrls.compute(digest, (id, l) -> Objects.isNull(l) ? new ArrayList<>() : l).add(url);
                });

        List<Object[]> args = manualDeliveryQueries.stream()
                .filter(q -> checkQueryUrlNotCached(q.getFsUpdateDigest(), storedUrls, q))
                .map(q -> new Object[]{q.getFsUpdateDigest(), q.getUri().toASCIIString()})
                .collect(toList());
        dbOperations.batchUpdate("INSERT INTO swup_manual_update_cache (software_update_digest, url) VALUES (?,?)",
                                 args);
    }

    private boolean checkQueryUrlNotCached(String updateDigest, Map<String, List<String>> storedUrls, SwupResourceQuery resourceQuery) {
        return Objects.nonNull(updateDigest) &&
                (!storedUrls.containsKey(updateDigest) || !storedUrls.get(updateDigest)
                                                                      .contains(resourceQuery.getUri().toASCIIString()));
    }

    /**
     * Among link rows with the query's digest, this picks those whose URL hashes to the query's
     * resource id. The comparison goes through getResourceId, not by string. If several rows
     * match, the HashSet decides which id findFirst returns. Automatic deliveries and queries
     * without a digest give an empty result.
     */
    public Optional<Long> getResourceLinkIdIfManuallyCached(SwupResourceQuery query) {
        if (query.isManualDelivery() && Objects.nonNull(query.getFsUpdateDigest())) {
            String resourceId = getResourceId(query.getUri());
            Set<Long> linkIds = new HashSet<>();
            dbOperations.query(
                    "SELECT id, url FROM swup_manual_update_cache WHERE software_update_digest = ?",
                    (RowCallbackHandler)  rs -> {
                                    URI uri = URI.create(rs.getString(2));
                                    if (getResourceId(uri).equals(resourceId)) {
                                        linkIds.add(rs.getLong(1));
                                    }
                    }, query.getFsUpdateDigest());
            return linkIds.stream().findFirst();
        }
        return Optional.empty();
    }

    /**
     * Storing the resource id on the link row ties it to the cache row. After that, the LEFT JOINs
     * in checkIfResourcesAvailable and getLastModifiedCacheEntries report the resource as manually
     * linked.
     */
    public void updateManuallyCachedResource(URI uri, long cacheLinkId) {
        String resourceId = getResourceId(uri);
        dbOperations.update(
                "UPDATE swup_manual_update_cache SET resource_id = ? WHERE id = ?",
                resourceId, cacheLinkId
        );
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public void resourceRequested(SwupResourceQuery resourceQuery) {
        // The time is only queued here and is written later, in batches, by
        // updateLastRequestTimes.
        lastRequestTimeReactor.emit(new TimeUpdate(getResourceId(resourceQuery.getUri()), timeSource.getTime()));
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    public String getResourceId(URI uri) {
        // Produces 64 lowercase hex characters, the hex form of the 32-byte SHA-256 of
        // URI.toString(). URIs whose strings differ in any way, such as in encoding, get different
        // ids.
        return Hex.encodeHexString(DigestUtils.sha256(uri.toString()));
    }

    private void updateLastRequestTimes(List<TimeUpdate> requestTimeUpdates) {
        // Each array holds the time first and the id second, matching the two placeholders. Ids
        // with no cache row update nothing.
        List<Object[]> args = requestTimeUpdates.stream()
                                                .map(timeUpdate -> new Object[]{timeUpdate.getTime(),
                                                                                timeUpdate.getId()})
                                                .collect(toList());
        dbOperations.batchUpdate(
                "UPDATE swup_update_cache SET last_request_time = ? WHERE resource_id = ?",
                args);
    }

    public Map<String, Long> lastRequestTimesForAvailableResources() {
        Map<String, Long> lastRequestTimes = new HashMap<>();
        // Only available rows are returned. A NULL last_request_time is read by getLong as 0.
        dbOperations.query(
                "SELECT resource_id, last_request_time FROM swup_update_cache WHERE available = TRUE",
                (RowCallbackHandler) rs -> lastRequestTimes.put(rs.getString(1), rs.getLong(2)));
        return lastRequestTimes;
    }

    public void cleanResourcesCache(Collection<String> resourceIds) {
        Objects.requireNonNull(resourceIds);
        // Deletes only cache rows. Manual link rows in swup_manual_update_cache are not touched.
        dbOperations.batchUpdate(
                "DELETE FROM swup_update_cache WHERE resource_id = ?",
                resourceIds.stream()
                        .map(id -> new Object[]{id})
                        .collect(toList()));
    }

    public Map<String, String> getResourceUrlsByIds(Collection<String> resourceIds) {
        Objects.requireNonNull(resourceIds);
        Map<String, String> resourceIdsToUrls = new HashMap<>();
        // Ids with no row are simply missing from the returned map.
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT resource_id, url FROM swup_update_cache WHERE resource_id IN (:resource_ids)",
                asMap(entry("resource_ids", FCollections.normalizeNullOrEmptyToNull(resourceIds))),
                (RowCallbackHandler) rs -> resourceIdsToUrls.put(rs.getString(1), rs.getString(2)));
        return resourceIdsToUrls;
    }

    public List<String> getOutdatedResourceIds(SwupCacheDownloadStatus downloadStatus, long refreshResourcesTimeout) {
        // A manual entry not yet linked has a null resource_id, so its id is derived from its
        // stored URL. It therefore still counts as manual.
        checkParam(refreshResourcesTimeout > 0);
        List<String> manualCacheResources = getManualDeliveryCacheEntries().values()
                .stream()
                .map(entry -> entry.getResourceId() == null
                              ? getResourceId(URI.create(entry.getUrl()))
                              : entry.getResourceId())
                .collect(toList());
        List<String> outdatedResources = new ArrayList<>();

        // The cutoff is now minus the timeout. Example: time 10000 with timeout 3600 selects rows
        // with the requested availability and download_time below 6400.
        dbOperations.query("SELECT c.resource_id " +
                           "FROM swup_update_cache c " +
                           "WHERE available = ? AND download_time < ?",
                (RowCallbackHandler) rs -> {
                    String resourceId = rs.getString(1);
                    // For MANUAL delivery a row is kept only if it appears among the manual ids.
                    // For any other delivery it is kept only if it does not.
                    if (manualCacheResources.contains(resourceId) ==
                        (downloadStatus.getDelivery() == SwupUpdateDelivery.MANUAL)) {
                        outdatedResources.add(resourceId);
                    }
                },
                downloadStatus.getAvailable(), timeSource.getTime() - refreshResourcesTimeout);
        return outdatedResources;
    }

    public List<SwupCacheEntry> getLastModifiedCacheEntries(SwupUpdateDelivery delivery) {
        // MANUAL keeps only rows with a matching link, and any other delivery keeps only rows
        // without one. The entry's linked flag therefore always equals the delivery type. A
        // resource with several links appears once per link.
        String resourcesFilter = " AND m.resource_id IS " +
                                 (delivery == SwupUpdateDelivery.MANUAL ? "NOT NULL" : "NULL");
        return dbOperations.query(
                "SELECT c.resource_id, c.url, last_modified, m.resource_id " +
                "FROM swup_update_cache c " +
                "LEFT JOIN swup_manual_update_cache m ON m.resource_id = c.resource_id " +
                "WHERE c.available = TRUE AND last_modified IS NOT NULL" + resourcesFilter,
                (rs, rowNum) -> new SwupCacheEntry(rs.getString(1),
                                                   URI.create(rs.getString(2)),
                                                   rs.getLong(3),
                                                   rs.getObject(4) != null));
    }

    /**
     * Maps link id to entry. resource_id stays null until updateManuallyCachedResource sets it.
     */
    public Map<Long, SwupManualCacheEntry> getManualDeliveryCacheEntries() {
        Map<Long, SwupManualCacheEntry> cachedUpdateUris = new HashMap<>();
        dbOperations.getNamedParameterJdbcOperations().query(
                "SELECT l.id, l.software_update_digest, l.url, l.resource_id FROM swup_manual_update_cache l",
                rs -> {
                    SwupManualCacheEntry cacheEntry =
                            new SwupManualCacheEntry(rs.getString(2), rs.getString(3), rs.getString(4));
                    cachedUpdateUris.put(rs.getLong(1), cacheEntry);
                });
        return cachedUpdateUris;
    }

    /**
     * One pending availability request. Its id is the resource id. The complete flag ensures that
     * the sink is signalled at most once, whichever completion method is called first.
     */
    public static final class SwupUpdateCheck implements Entity<String> {

        private final URI uri;
        private final String resourceId;
        private final Long modifiedSince;
        private final MonoSink<CacheResource> sink;
        private boolean complete = false;

        SwupUpdateCheck(URI uri, String resourceId, Long modifiedSince, MonoSink<CacheResource> sink) {
            this.uri = uri;
            this.resourceId = resourceId;
            this.modifiedSince = modifiedSince;
            this.sink = sink;
        }

        @Override
        public String getId() {
            return resourceId;
        }

        void fail(Throwable e) {
            if (!complete) {
                complete = true;
                sink.error(e);
            }
        }

        void backpressured(Logger logger) {
            if (logger.isDebugEnabled()) {
                logger.debug("SWUP update check for uri=\"{}\" was backpressured", uri);
            }
            // The caller is told to retry later, so a full queue does not leave the Mono pending
            // forever.
            fail(RETRY_LATER_EXCEPTION);
        }

        void unavailable() {
            fail(NotAvailableResourceException.notAvailableResourceException());
        }

        void notModified() {
            fail(NotModifiedException.notModifiedException());
        }

        /**
         * Completes with no value. This is used for checks whose resource has no cache row.
         */
        void available() {
            if (!complete) {
                complete = true;
                sink.success();
            }
        }

        /**
         * Completes with the cached resource, its last-modified time (possibly null) and whether a
         * manual link exists.
         */
        void available(String resourceId, Long lastModified, Boolean linkedManually) {
            if (!complete) {
                complete = true;
                sink.success(new CacheResource(resourceId, lastModified, linkedManually));
            }
        }

    }

}
