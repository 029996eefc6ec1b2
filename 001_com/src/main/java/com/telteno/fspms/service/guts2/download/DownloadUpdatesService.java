/*
 * Tracks the newest version of each update name and runs background downloads of headers, diffs
 * and full archives through Guts2Downloader, announcing results with application events. A
 * scheduled refresh asks the downloader for latest versions and publishes NewVersionAvailableEvent
 * for each name whose version number grew. downloadContent prefers a diff from the newest local
 * version that has content and falls back to a full archive. Synchronized sets and a cache stop
 * two tasks from fetching the same header, diff or archive at once, and a timed cache of missing
 * versions stops repeated diff attempts from base versions the source no longer serves.
 */
package com.telteno.fspms.service.guts2.download;

import com.telteno.common.guts2.download.Guts2Downloader;
import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.exception.UpdateVersionExpiredException;
import com.telteno.common.guts2.updates.Guts2Diffs;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.NotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import reactor.core.scheduler.Schedulers;

@Service
public class DownloadUpdatesService {

    /**
     * Seconds a version stays in missingVersionCache; 3600 is one hour.
     */
    private static final long MISSING_VERSIONS_TIMEOUT = 3600L;
    /**
     * Picks the isolated or connected logger once, when the class is loaded.
     */
    private static final DownloadLogger logger = DownloadLogger.downloadLogger(ClassExtensionsKt.thisClass());

    private final Guts2UpdatesStorage updatesStorage;
    private final Guts2Downloader downloader;
    private final ApplicationEventPublisher eventPublisher;
    private final long minFreeSpaceSizeBytes;

    // Map of Update name VS Version
    private Map<String, UpdateVersion> latestChannelVersions = new ConcurrentHashMap<>();

    //to not download same version twice
    private final Set<UpdateVersion> downloadHeaderQueue = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Diffs whose download task is queued or running; a failed add means another task already
     * handles that diff.
     */
    private final Set<Guts2Diffs> downloadDiffQueue = Collections.synchronizedSet(new LinkedHashSet<>());

    // if we've just failed to get diff from version "X" to version "N", avoid accessing guts2 repeatedly for diff initialized from version "X"
    private final Cache<Guts2FullUpdate, Boolean> downloadFullUpdateCache;
    /**
     * Local versions reported not found or expired, keyed by their cookie-comparable form; entries
     * expire after cacheTimeout seconds.
     */
    private final Cache<UpdateVersion.CookieComparableUpdateVersion, Boolean> missingVersionCache;

    @Inject
    public DownloadUpdatesService(final Guts2UpdatesStorage updatesStorage,
                                  final Guts2Downloader downloader,
                                  final ApplicationEventPublisher eventPublisher,
                                  @Value("${minFreeSpaceSizeMB: 2048}") final long minFreeSizeMB) {
        // Converts megabytes to bytes, so the default 2048 MB becomes 2147483648 bytes; uses the
        // system ticker and the one-hour missing-version timeout.
        this(updatesStorage, downloader, eventPublisher, minFreeSizeMB * 1024 * 1024, Ticker.systemTicker(), MISSING_VERSIONS_TIMEOUT);
    }

    public DownloadUpdatesService(final Guts2UpdatesStorage updatesStorage,
                                  final Guts2Downloader downloader,
                                  final ApplicationEventPublisher eventPublisher,
                                  final long minFreeSpaceSizeBytes,
                                  final Ticker ticker,
                                  final long cacheTimeout) {
        this.updatesStorage = updatesStorage;
        this.downloader = downloader;
        this.eventPublisher = eventPublisher;
        this.minFreeSpaceSizeBytes = minFreeSpaceSizeBytes;
        // At most 5000 entries; expiry is measured with the given Ticker, not directly with the
        // system clock.
        this.missingVersionCache = CacheBuilder.newBuilder()
                .maximumSize(5000)
                .expireAfterWrite(cacheTimeout, TimeUnit.SECONDS)
                .ticker(ticker)
                .build();
        // Entries live for one polling interval, so a full archive can be requested again only
        // after that time has passed.
        this.downloadFullUpdateCache = CacheBuilder.newBuilder()
                .maximumSize(256)
                .expireAfterWrite(UpdatePollingInterval.calcSecondsInterval(System.getProperty("updatePollingInterval")), TimeUnit.SECONDS)
                .ticker(ticker)
                .build();
    }

    @PostConstruct
    @VisibleForTesting
    public void fetchLocalUpdates() {
        // memorize only the latest version (for every update name)
        try {
            // Replaces the whole map; if listing fails, the previous map, initially empty, stays
            // in place.
            latestChannelVersions = updatesStorage.getLatestLocalVersions().stream()
                    .collect(Collectors.toConcurrentMap(UpdateVersion::getName, v -> v));
        } catch (IOException e) {
            logger.error("Cannot fetch downloaded updates", e);
        }
    }

    public Collection<UpdateVersion> getLatestChannelVersions() {
        // Read-only view of the current map's values, which follows later put calls but not a
        // replacement of the map by fetchLocalUpdates.
        return Collections.unmodifiableCollection(latestChannelVersions.values());
    }

    /**
     * The rate comes from the updatePollingInterval bean's calcMillisInterval, applied to the
     * system property of the same name.
     */
    @Scheduled(fixedRateString = "#{updatePollingInterval.calcMillisInterval(systemProperties['updatePollingInterval'])}")
    public void refreshChannelUpdates() {

        // Runs pending expirations now, so expired missing-version entries are dropped even when
        // the cache is not otherwise touched.
        missingVersionCache.cleanUp();

        long freeSpaceSizeInBytes = updatesStorage.getFreeDiskSpace();
        // With 1.5 GB free against the 2048 MB default, this logs 1536MB and 2048MB and skips the
        // check; the divisions only format the numbers in megabytes.
        if (freeSpaceSizeInBytes < minFreeSpaceSizeBytes) {
            logger.error("Could not check for updates due to lack of free space: {}MB. Minimum required free space is {}MB",
                (long) (freeSpaceSizeInBytes / (1024.0 * 1024.0)),
                (long) (minFreeSpaceSizeBytes / (1024.0 * 1024.0))
            );
            return;
        }
        logger.info("Checking for updates...");
        try {
            // Once this start event is published, the finally block publishes
            // RefreshedUpdatesEvent whether the check succeeds or fails.
            eventPublisher.publishEvent(RefreshingUpdatesEvent.INSTANCE);
            final Collection<UpdateVersion> latestVersions = downloader.refreshLatestVersions();

            latestVersions.forEach(version -> {
                final Optional<UpdateVersion> previous = Optional.ofNullable(latestChannelVersions.get(version.getName()));
                // Only strictly newer versions count; a name not yet known compares against 0, so
                // its first version above 0 is recorded and announced.
                if (version.getVersion() > previous.map(UpdateVersion::getVersion).orElse(0L)) {
                    logger.info("New \"{}\" version available: \"{}\"", version.getName(), version.getVersion());
                    latestChannelVersions.put(version.getName(), version);
                    eventPublisher.publishEvent(new NewVersionAvailableEvent(version));
                }
            });
            logger.info("Update check completed successfully");
        } catch (ResourceNotReadyException ex) {
            // A not-ready server is logged at info level, while any other failure is logged as an
            // error.
            logger.info("Cannot refresh the list of updates available on the update server");
        } catch (Throwable ex) {
            logger.error("Error while checking latest updates", ex);
        } finally {
            eventPublisher.publishEvent(RefreshedUpdatesEvent.INSTANCE);
        }
    }

    public void downloadHeader(final UpdateVersion version) {
        // add returns false while a task for an equal version is queued or running, so concurrent
        // calls schedule a single download.
        if (downloadHeaderQueue.add(version)) {
            // Runs on Reactor's elastic scheduler, so the caller returns without waiting for the
            // download.
            Schedulers.elastic().schedule(() -> {
                try {
                    final Optional<Path> newHeaderPath = downloader.downloadUpdateHeader(version);
                    newHeaderPath.ifPresent(path -> {
                        logger.info("Downloaded header.json for \"{}\" version \"{}\"", version.getName(), version.getVersion());
                        eventPublisher.publishEvent(new HeaderAvailableEvent(version));
                    });
                }catch (ResourceNotReadyException ex) {
                    logger.info(ex.getMessage());
                } catch (NotFoundException ex) {
                    // A header that is not found marks the version missing for the cache timeout,
                    // which isVersionMissing then reports.
                    cacheMissingVersion(version);
                } catch (Exception e) {
                    logger.error("Error while downloading header.json for \"{}\" version \"{}\"", version.getName(), version.getVersion(), e);
                } finally {
                    // Removal in finally lets a later call try this version again, whatever the
                    // outcome.
                    downloadHeaderQueue.remove(version);
                }
            });
        }
    }

    @VisibleForTesting
    void cacheMissingVersion(final UpdateVersion version) {
        missingVersionCache.put(version.cookieComparableVersion(), true);
    }

    public boolean isVersionMissing(final UpdateVersion version) {
        return missingVersionCache.getIfPresent(version.cookieComparableVersion()) != null;
    }

    /**
     * Downloads latest full archive of version if diff cannot be used
     */
    public boolean downloadContent(final UpdateVersion version) {
        Objects.requireNonNull(version);
        // Returns false when the version's folder already has content, and true after asking for a
        // diff or full archive, even if that download is already in progress.
        return downloadLatestIgnoreMissing(version);
    }

    private void subscribeForFullArchive(final Guts2FullUpdate update) {
        // putIfAbsent returns null only for the first request within the cache expiry, so repeats
        // schedule nothing; a failed download keeps its entry, so it is retried only after expiry.
        if (downloadFullUpdateCache.asMap().putIfAbsent(update, true) == null) {
            Schedulers.elastic().schedule(
                () -> updatesStorage.getUpdateVersion(update).ifPresent(targetVersion -> {
                        try {
                            final Optional<Path> downloadedArchivePath
                                = downloader.downloadUpdateArchive(targetVersion);

                            downloadedArchivePath.ifPresent(path -> logger.info(
                                "Downloaded \"{}\" full archive version \"{}\", {} bytes",
                                targetVersion.getName(),
                                targetVersion.getVersion(),
                                IOUtils.getFileSize(path)));

                            // Published even if the downloader returned an empty Optional; the
                            // true flag sits where subscribeForDiff passes contentNeeded.
                            eventPublisher.publishEvent(new ArchiveAvailableEvent(
                                targetVersion.getName(),
                                update,
                                true));

                        } catch (Exception ex) {
                            logger.error("Error while downloading \"{}\" version\"{}\" ",
                                targetVersion.getName(),
                                targetVersion.getVersion(),
                                ex);
                        }
                    }));
        }
    }

    public void subscribeForDiff(final Guts2Diffs diff,
                                 final boolean contentNeeded) {
        if (downloadDiffQueue.add(diff)) {
            Schedulers.elastic().schedule(() -> {
                try {
                // The outer try only guarantees removal from downloadDiffQueue; failures of the
                // download itself are handled inside.
                updatesStorage.getUpdateVersion(diff).ifPresent(targetVersion -> {
                    try {
                        final Optional<Path> downloadedDiffPath = downloader.downloadDiff(targetVersion, diff.getLocalVersion());
                        downloadedDiffPath.ifPresent(path -> {
                            logger.info("Downloaded \"{}\" diff from version \"{}\" to \"{}\", {} bytes",
                                    targetVersion.getName(),
                                    diff.getLocalVersion().getVersion(),
                                    targetVersion.getVersion(),
                                    IOUtils.getFileSize(path));
                        });
                        // Published even if no path was returned, carrying the caller's
                        // contentNeeded flag.
                        eventPublisher.publishEvent(new ArchiveAvailableEvent(targetVersion.getName(), diff, contentNeeded));

                    } catch (ResourceNotReadyException ex) {
                        logger.info(ex.getMessage());
                    } catch (final UpdateVersionExpiredException ex) {
                        logger.info(ex.getMessage());
                        // The base version can no longer be diffed from, so it is cached as
                        // missing; any later selection that picks it as the newest content version
                        // then falls back to a full archive.
                        cacheMissingVersion(diff.getLocalVersion());
                        // Requests the version named by the exception instead, which again checks
                        // for local content before choosing a diff or a full archive.
                        downloadLatestIgnoreMissing(ex.getLatestVersion());
                    } catch (Exception ex) {
                        logger.error("Error while downloading \"{}\" diff from version \"{}\" to \"{}\"",
                                targetVersion.getName(),
                                diff.getLocalVersion().getVersion(),
                                targetVersion.getVersion(), ex);

                    }
                });
                } finally {
                    downloadDiffQueue.remove(diff);
                }
            });
        }
    }

    private boolean downloadLatestIgnoreMissing(final UpdateVersion latestVersion) {
        // do not download archive if version already exists
        final Path versionPath = updatesStorage.getUpdateFolder(latestVersion);
        if (Guts2UpdatesStorage.containsContent(versionPath)) {
            return false;
        }
        // The diff base is the newest local version of the same name whose folder contains
        // content.
        final UpdateVersion latestContentVersion = updatesStorage.getLatestLocalUpdateVersion(latestVersion.getName(),
            Guts2UpdatesStorage::containsContent);

        // With content for version 5 stored locally and 7 requested, a diff from 5 to 7 is
        // requested; if 5 is cached as missing, or no local content exists, the full archive of 7
        // is fetched.
        if (latestContentVersion != null && !isVersionMissing(latestContentVersion)) {
            final Guts2Diffs diff = new Guts2Diffs(versionPath, latestContentVersion);
            subscribeForDiff(diff, true);
        } else {
            subscribeForFullArchive(new Guts2FullUpdate(versionPath));
        }
        return true;
    }

}
