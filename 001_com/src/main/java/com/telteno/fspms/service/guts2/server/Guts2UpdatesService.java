/*
 * Serves update headers, archives and diffs by version, and reacts to download events to keep a
 * per-channel map of the newest local versions. Lookups turn a version into its storage folder.
 * When a header or archive is absent, they start a download and fail with
 * ResourceNotReadyException. The event listeners chain the flow: a new version triggers a header
 * download, and an available header records the version and may start a content download. An
 * available archive hands its content to the handler and builds the full archive in the
 * background. Concurrent maps and a set track pending content downloads, archive builds and
 * archive hashes between these calls.
 */
package com.telteno.fspms.service.guts2.server;

import com.telteno.common.guts2.download.IsolatedModeCondition;
import com.telteno.common.guts2.exception.ResourceNotReadyException;
import com.telteno.common.guts2.updates.Archive;
import com.telteno.common.guts2.updates.Guts2Diffs;
import com.telteno.common.guts2.updates.Guts2FullUpdate;
import com.telteno.common.guts2.updates.Guts2Update;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.guts2.updates.UpdateVersion;
import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.dbupdate.DbUpdate;
import com.telteno.fspms.api.dbupdate.DbUpdateImpl;
import com.telteno.fspms.service.guts2.download.ArchiveAvailableEvent;
import com.telteno.fspms.service.guts2.download.DownloadUpdatesService;
import com.telteno.fspms.service.guts2.download.HeaderAvailableEvent;
import com.telteno.fspms.service.guts2.download.NewVersionAvailableEvent;
import com.telteno.fspms.service.guts2.download.RefreshedUpdatesEvent;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service("guts2UpdateService")
public class Guts2UpdatesService {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    private final DownloadUpdatesService downloadService;
    private final Guts2UpdatesStorage updatesStorage;
    private final ChannelContentHandler contentHandler;
    /**
     * Versions whose full archive is being built, so two builds of the same version are not run at
     * once.
     */
    private final Set<UpdateVersion> awaitFullArchives = ConcurrentHashMap.newKeySet();
    /**
     * Channel name to the newest version whose content download is pending; refreshUpdatesDone
     * retries these entries and archiveAvailable removes them.
     */
    private final ConcurrentMap<String, UpdateVersion> awaitDownloadContent = new ConcurrentHashMap<>();
    /**
     * Channel name to the newest version held locally; it is filled at startup and raised by
     * headerAvailable through a merge that keeps the higher version number.
     */
    private final ConcurrentMap<String, UpdateVersion> latestLocalVersions = new ConcurrentHashMap<>();
    /**
     * Archive hash to file path, recorded whenever getOptionalArchive reports an archive, so that
     * getPathByArchiveName can resolve it.
     */
    private final Map<String, Path> hashToArchivePath = new ConcurrentHashMap<>();

    public Guts2UpdatesService(DownloadUpdatesService downloadService,
            Guts2UpdatesStorage updatesStorage, ChannelContentHandler contentHandler) {

        this.downloadService = downloadService;
        this.updatesStorage = updatesStorage;
        this.contentHandler = contentHandler;
    }

    @PostConstruct
    @VisibleForTesting
    void fetchLocalUpdates() {
         // An IOException from storage is only logged, and the map is left as it was.
         try {
             updatesStorage.getLatestLocalVersions().forEach(updateVersion -> latestLocalVersions.put(updateVersion.getName(), updateVersion));
         } catch (IOException e) {
             logger.error("Cannot fetch downloaded updates", e);
         }
    }

    /**
     * Built from the in-memory map, not read from storage.
     */
    public Set<DbUpdate> getLatestDbUpdates() {
        return latestLocalVersions.values().stream()
                .map(version -> new DbUpdateImpl(version.getName(), version.getTitle(), version.getVersion()))
                .collect(Collectors.toSet());
    }

    public Flux<UpdateVersion> getLatestUpdates() {
        return Flux.fromIterable(downloadService.getLatestChannelVersions());
    }

    /**
     * Returns empty for an unknown channel; a version without a title is re-read from its update
     * folder.
     */
    public Mono<UpdateVersion> getLocalUpdateByChannel(String channelName) {
        UpdateVersion updateVersion = latestLocalVersions.get(channelName);
        return Mono.justOrEmpty(updateVersion)
                        .map(this::getVersionWithTitle);
    }

    /**
     * Returns empty for versions the download service reports as missing. If the header file is
     * absent, it starts a header download and fails with ResourceNotReadyException. If the header
     * exists but its stored version or cookie differs from the request, it returns empty without
     * downloading.
     */
    public Mono<Path> findHeaderByVersion(UpdateVersion version) {
        Objects.requireNonNull(version);

        if (downloadService.isVersionMissing(version)) {
            logger.info("Missing \"{}\" version \"{}\" cookie \"{}\" is requested", version.getName(),
                    version.getVersion(), version.getCookie());

            return Mono.empty();
        }

        return Mono.just(version)
                .map(updatesStorage::getUpdateFolder)
                .map(Guts2FullUpdate::new)
                .filter(update -> Files.exists(update.getHeaderPath()))
                .switchIfEmpty(Mono.defer(() -> {
                    downloadService.downloadHeader(version);
                    return Mono.error(ResourceNotReadyException.unknownHeader(version));
                }))
                .filter(update -> version.versionAndCookieEqual(update.getUpdateVersion()))
                .map(Guts2Update::getHeaderPath);
    }

    /**
     * Returns empty for a null version or a missing folder. With a local version it describes a
     * diff from that version; without one it describes the full update. Either result is dropped
     * if its stored version or cookie differs from the request.
     */
    public Mono<Guts2Update> findUpdateByVersion(UpdateVersion version, Optional<UpdateVersion> localVersion) {
        if (version == null) {
            return Mono.empty();
        }

        return Mono.just(version)
                .map(updatesStorage::getUpdateFolder)
                .filter(Files::exists)
                .map(path -> localVersion.map(createDiffs(path))
                                                .orElse(new Guts2FullUpdate(path)))
                .filter(update -> version.versionAndCookieEqual(update.getUpdateVersion()));
    }

    /**
     * Curried so that Optional.map can build a diff from any local version against one fixed
     * update folder.
     */
    private Function<UpdateVersion, Guts2Update> createDiffs(Path updatePath) {
        return localVersion -> new Guts2Diffs(updatePath, localVersion);
    }

    public Mono<Path> getPathByArchiveName(String archiveHash) {
        return Mono.justOrEmpty(hashToArchivePath.get(archiveHash));
    }

    /**
     * Reports the archive name and size, reading the size on the elastic scheduler. A missing file
     * falls through to processAbsentArchive, whose every branch ends in an error. So the
     * hash-to-path mapping is recorded only when the archive already exists.
     */
    public Mono<Archive> getOptionalArchive(Guts2Update update) {
        Objects.requireNonNull(update);

        return Mono.fromSupplier(update::getArchivePath)
                .publishOn(Schedulers.elastic())
                .map(IOUtils::getFileSize)
                .onErrorMap(UncheckedIOException.class, Throwable::getCause)
                .onErrorResume(NoSuchFileException.class, (e) -> Mono.empty())
                .switchIfEmpty(Mono.defer(() -> processAbsentArchive(update)))
                .map(size -> {
                    hashToArchivePath.put(update.getHash(), update.getArchivePath());
                    return Archive.archive(update.getArchiveName(), size);
                });
    }

    /**
     * For a full update, it starts a content download, or schedules a local archive build when
     * downloadContent returns false. For a diff whose base version is missing, it raises
     * DiffNotFoundException carrying the channel's latest local version. Otherwise it subscribes
     * to the diff. Every branch returns an error.
     */
    private Mono<Long> processAbsentArchive(Guts2Update update) {
        if (update instanceof Guts2FullUpdate) {
            UpdateVersion updateVersion = update.getUpdateVersion();
            if (!downloadService.downloadContent(updateVersion)) {
                subscribeForArchive(update);
            }
            return Mono.error(ResourceNotReadyException.fullArchiveNotReady(updateVersion));
        }

        Guts2Diffs diff = (Guts2Diffs) update;
        if (downloadService.isVersionMissing(diff.getLocalVersion())) {
            // Throws NotFoundException when the channel has no local version; since this runs
            // inside Mono.defer, it reaches the subscriber as an error.
            UpdateVersion latestLocalVersion = getLatestVersionByName(diff.getLocalVersion().getName());

            return Mono.error(new DiffNotFoundException(latestLocalVersion));
        }

        downloadService.subscribeForDiff(diff, false);
        return Mono.error(ResourceNotReadyException.diffNotReady(diff.getUpdateVersion(), diff.getLocalVersion()));
    }

    private UpdateVersion getLatestVersionByName(String channelName) throws NotFoundException {
        return Optional.ofNullable(latestLocalVersions.get(channelName))
                .orElseThrow(() -> new NotFoundException("No latest version for channel " + channelName));
    }

    @EventListener(RefreshedUpdatesEvent.class)
    public void refreshUpdatesDone() {
        // An entry is kept only while downloadContent returns true for it.
        awaitDownloadContent.entrySet().removeIf(entry -> !downloadService.downloadContent(entry.getValue()));
    }

    @EventListener(NewVersionAvailableEvent.class)
    public void newVersionAvailable(NewVersionAvailableEvent event) {
        UpdateVersion version = event.getVersion();

        // In isolated mode the local map is rebuilt from storage instead of downloading anything;
        // otherwise only channels that require headers fetch one.
        if (IsolatedModeCondition.isIsolatedMode()) {
            latestLocalVersions.clear();
            fetchLocalUpdates();
        } else if (ChannelContentHandler.isHeaderRequired(version.getName())) {
            downloadService.downloadHeader(version);
        }
    }

    @EventListener(HeaderAvailableEvent.class)
    public void headerAvailable(HeaderAvailableEvent event) {
        UpdateVersion version = getVersionWithTitle(event.getVersion());

        updateLatestLocalVersions(version);

        // Content is requested when cleanup of the channel fails or the channel needs content. The
        // version is then tracked as pending, keeping the higher version per channel: with 5
        // pending, an event for 7 gives 7; with 7 pending, an event for 5 keeps 7.
        if ((!updatesStorage.tryCleanup(version.getName()) || ChannelContentHandler.isContentRequired(version))
                && downloadService.downloadContent(version)) {
            awaitDownloadContent.compute(version.getName(), (k, v) -> v == null || version.getVersion() > v.getVersion() ? version : v);
        }
    }

    @EventListener(ArchiveAvailableEvent.class)
    public void archiveAvailable(ArchiveAvailableEvent event) {
        Guts2Update update = event.getUpdate();
        UpdateVersion updateVersion = update.getUpdateVersion();

        // Clears the entry only when it is exactly this version, so a newer pending version for
        // the channel stays.
        awaitDownloadContent.remove(updateVersion.getName(), updateVersion); // compare and remove
        // When buildContent yields nothing, neither the handler nor the archive build runs.
        if (event.getContentNeeded()) {
            updatesStorage.buildContent(update)
                            .ifPresent(path -> {
                                contentHandler.handleContent(path, updateVersion);
                                subscribeForArchive(update);
                            });
        }
    }

    /**
     * Adding to the set acts as a lock, so a build already running for this version is skipped.
     * The finally block releases the lock even when the build fails, so a later call can build
     * again.
     */
    private void subscribeForArchive(Guts2Update update) {
        UpdateVersion updateVersion = update.getUpdateVersion();
        Schedulers.elastic().schedule(() -> {
            if (awaitFullArchives.add(updateVersion)) {
                try {
                    update.buildArchiveIfNotExists();
                } catch (Throwable e) {
                    logger.error("Failed to create archive for \"{}\" version \"{}\" cookie \"{}\"", updateVersion.getName(),
                            updateVersion.getVersion(), updateVersion.getCookie(), e);
                } finally {
                    awaitFullArchives.remove(updateVersion);
                }
            }
        });
    }

    /**
     * Keeps the higher version number per channel; with equal numbers the existing entry stays.
     */
    private void updateLatestLocalVersions(UpdateVersion versionWithTitle) {
        latestLocalVersions.merge(versionWithTitle.getName(), versionWithTitle,
                (oldUpdateVersion, newUpdateVersion) -> newUpdateVersion.getVersion() > oldUpdateVersion.getVersion() ? newUpdateVersion : oldUpdateVersion);
    }

    /**
     * A blank title is filled by reading the version again through Guts2FullUpdate from its update
     * folder, so the returned object comes from storage, not from the argument.
     */
    private UpdateVersion getVersionWithTitle(UpdateVersion version) {
        if (StringUtils.isBlank(version.getTitle())) {
            Path updateFolder = updatesStorage.getUpdateFolder(version);
            return new Guts2FullUpdate(updateFolder).getUpdateVersion();
        }
        return version;
    }

    @VisibleForTesting
    Set<UpdateVersion> getAwaitingDownloadVersions() {
        return new HashSet<>(awaitDownloadContent.values());
    }

}
