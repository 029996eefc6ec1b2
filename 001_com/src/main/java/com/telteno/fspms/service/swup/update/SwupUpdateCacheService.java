/*
 * Keeps software-update files in a cache directory, with a repository holding per-resource records
 * such as last request time, download status and manual links. cache() serves a file only when its
 * delivery kind fits the query; otherwise it downloads it, or fails for manual delivery on a
 * non-proxy node. Cleanup runs at startup, after each manual store, every five minutes by
 * per-status TTL, and on manifest updates or hourly by asking upstream whether entries changed.
 * The repository's resource id is the file name on disk, and every cleanup path relies on that
 * match. init() must build ttlMap before the scheduled TTL cleanup can use it.
 */
package com.telteno.fspms.service.swup.update;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.sysconf.SystemConfig;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.ProxyInstanceChecker;
import com.telteno.fspms.api.su.SwupManualCacheEntry;
import com.telteno.fspms.hostinterface.SwupUpdateDelivery;
import com.telteno.fspms.hostinterface.exceptions.NotAvailableResourceException;
import com.telteno.fspms.service.cache.CacheFile;
import com.telteno.fspms.service.cache.CacheResource;
import com.telteno.fspms.service.cache.DownloadCacheServiceBase;
import com.telteno.fspms.service.cache.DownloadResult;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.psp.service.su.manifest.ManifestUpdated;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

/**
 * Updates cache manager.
 */
public class SwupUpdateCacheService extends DownloadCacheServiceBase<SwupResourceQuery> {
	/**
	 * 1000 * 60 * 5 = 300000 ms; also used as the fixed rate of cleanupOutdated.
	 */
	static final long CLEANUP_OUTDATED_CACHE_RATE = 1000 * 60 * 5L; // 5 minutes
	/**
	 * TTL of 60000 ms for entries whose manual download failed, so they are dropped quickly.
	 */
	static final long CLEAN_FAILED_MANUAL_TIMEOUT = 1000 * 60 * 1L; // 1 minute
	/**
	 * Defaults to 3600000 ms (one hour) when the system property is absent.
	 */
	@Value ("#{systemProperties ['swup.cache.ttl.failedToDownloadEntries'] ?: 3600000L}")
	private long cleanNotAvailableResourcesTimeout;
	/**
	 * Defaults to 1296000000 ms, which is 15 days.
	 */
	@Value ("#{systemProperties ['swup.cache.ttl.downloadEntries'] ?: 1296000000L}")
	private long cleanAvailableResourcesTimeout;
	/**
	 * 180*24*60*60 stays within int range before the final multiply by 1000L widens it to long:
	 * 15552000000 ms.
	 */
	@Value ("#{systemProperties ['swup.cache.ttl.manualDownloadEntries'] ?: 180*24*60*60*1000L}")
	private long cleanManuallyDownloadedResourcesTimeout;

	/**
	 * Used only for manual-delivery queries, and only when non-null; see selectDownloader.
	 */
	private final UrlDownloader reverseDownloader;
	private final SwupUpdateCacheRepository swupUpdateCacheRepository;
	private final SystemConfig systemConfig;
	private final Clock clock;

	/**
	 * Maps each download status to its TTL in ms; built in init, read by cleanupOutdated.
	 */
	private Map<SwupCacheDownloadStatus, Long> ttlMap;

	@SuppressWarnings ("squid:S00107")
	public SwupUpdateCacheService(UrlDownloader downloader, UrlDownloader reverseDownloader,
	                              SwupUpdateCacheRepository swupUpdateCacheRepository, SystemConfig systemConfig,
	                              Clock clock, File updatesDir) {
		super(downloader, swupUpdateCacheRepository, updatesDir);
		this.reverseDownloader = reverseDownloader;
		this.swupUpdateCacheRepository = swupUpdateCacheRepository;
		this.systemConfig = systemConfig;
		this.clock = clock;
	}

	@PostConstruct
	public void init() {
		ttlMap = ImmutableMap.of(SwupCacheDownloadStatus.DOWNLOADED_AUTOMATICALLY, cleanAvailableResourcesTimeout,
				SwupCacheDownloadStatus.DOWNLOADED_MANUALLY, cleanManuallyDownloadedResourcesTimeout,
				SwupCacheDownloadStatus.DOWNLOAD_MANUAL_FAILED, CLEAN_FAILED_MANUAL_TIMEOUT,
				SwupCacheDownloadStatus.DOWNLOAD_FAILED, cleanNotAvailableResourcesTimeout);
		// Reconciles repository records with the files on disk and enforces the size limit at
		// startup.
		cleanupIfNeeded();
	}

	@Override
	@NotNull
	protected String getFileName(SwupResourceQuery query) {
		// The disk file name is the repository's id for the URI, so directory listings can be
		// matched against repository keys.
		return swupUpdateCacheRepository.getResourceId(query.getUri());
	}

	@Override
	protected String getFileName(CacheResource resource) {
		return resource.getResourceId();
	}

	@Override
	protected URI getUri(SwupResourceQuery resource) {
		return resource.getUri();
	}

	/**
	 * Returns a cache file for the specified resource.
	 * If the file is not found in the cache or its update delivery does not match,
	 * tries to fetch it from upstream and return it.
	 *
	 * @param resourceQuery query with requested resource
	 * @param modifiedSince requested resource modified timestamp in milliseconds
	 *                      Null value if the resource is never requested.
	 * @return Mono with the cache file
	 */
	@Override
	public Mono<CacheFile> cache(SwupResourceQuery resourceQuery, Long modifiedSince) {
		// Hit path: find, check the delivery kind, record the request. An empty find or a delivery
		// mismatch both fall through to handleMissedResource, whose Mono is built here when
		// cache() runs, as Java evaluates arguments eagerly.
		return find(resourceQuery, modifiedSince)
				.filter(cached -> checkUpdateDeliveryMatched(cached, resourceQuery.getUpdateDelivery()))
				.doOnNext(cached -> downloadCacheRepository.resourceRequested(resourceQuery))
				.switchIfEmpty(handleMissedResource(resourceQuery));
	}

	private Mono<CacheFile> handleMissedResource(SwupResourceQuery resourceQuery) {
		// Manual-delivery resources are fetched only on proxy nodes; elsewhere a miss becomes an
		// error instead of a download.
		if (resourceQuery.isManualDelivery() && !ProxyInstanceChecker.isProxyNode()) {
			return Mono.error(NotAvailableResourceException.notAvailableResourceException());
		}
		return storeToCache(resourceQuery);
	}

	/**
	 * Verify if we have a match between CacheFile update delivery and the one we have in the api
	 *
	 * @param cached            the cache file
	 * @param swupUpdateDelivery the delivery type
	 * @return true or false
	 */
	private boolean checkUpdateDeliveryMatched(CacheFile cached, SwupUpdateDelivery swupUpdateDelivery) {
		// && binds tighter than ||: null or AUTOMATIC always matches; MANUAL matches only a
		// non-null cached file that is linked manually.
		return swupUpdateDelivery == null || swupUpdateDelivery == SwupUpdateDelivery.AUTOMATIC ||
				swupUpdateDelivery == SwupUpdateDelivery.MANUAL && cached != null && cached.getLinkedManually();
	}


	/**
	 * The manifest is updated.
	 * To avoid serving stale content from the cache we need to verify that we have the
	 * newest version of files in the cache.
	 */
	@EventListener(ManifestUpdated.class)
	public void revalidateAutomaticCacheEntries() {
		logger.info("Checking if automatically downloaded entries are expired after updating manifest");
		// Each automatic entry is checked upstream; those reported as modified are deleted from
		// disk and repository.
		cleanCachedResourcesIfExpired(SwupUpdateDelivery.AUTOMATIC);
	}

	/**
	 * An admin can manually upload files to the cache.
	 * To be sure that we have the newest ones, we need to verify
	 * if manually uploaded cache resources are not outdated.
	 * This verification de facto revalidates the cache entries.
	 */
	@Scheduled (fixedRate = 60 * 60 * 1000)
	public void revalidateManualCacheEntries() {
		logger.info("Checking if manually cached entries are expired");
		cleanCachedResourcesIfExpired(SwupUpdateDelivery.MANUAL);
	}

	private void cleanCachedResourcesIfExpired(SwupUpdateDelivery delivery) {
		// Rebuilds a query and cache resource per entry, keeping the entry's own delivery kind.
		// The checks are merged with Mono::and and subscribed without waiting, so this method
		// returns before they finish; an empty list yields an empty Optional and nothing is
		// subscribed.
		swupUpdateCacheRepository.getLastModifiedCacheEntries(delivery).stream().map(entry -> {
			SwupResourceQuery query = new SwupResourceQuery(
					entry.getUri(), entry.getResourceId(), null, null,
					entry.isManuallyCached() ? SwupUpdateDelivery.MANUAL : SwupUpdateDelivery.AUTOMATIC);
			CacheResource cached = new CacheResource(entry.getResourceId(), entry.getLastModified(),
					entry.isManuallyCached());
			// Runs only when upstream reports a change; false selects the "outdated Last-Modified"
			// log message.
			return checkUpstreamIfModified(query, cached, () -> cleanResource(false, query.getUri()));
		}).reduce(Mono::and).ifPresent(Mono::subscribe);
	}

	public void cleanResource(boolean manual, URI... uris) {
		// Each URI maps to the file named by its resource id. Only ids whose file was actually
		// deleted are removed from the repository, so a URI with no file on disk keeps its record.
		List<String> deletedFiles = Stream.of(uris)
				.map(SwupResourceQuery::new)
				.map(this::getFileName)
				.map(fileName -> FCollections.entry(fileName, new File(cacheDir, fileName)))
				.filter(entry -> entry.getValue().delete())
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		// The manual flag only chooses the log message.
		cleanResourcesWithLogging(deletedFiles, manual ?
				"Resources have been manually cleaned by admin" :
				"Cleaned resource with outdated \"Last-Modified\""
		);
	}

	@Override
	public void cleanupIfNeeded() {
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read; cleanup is then
		// skipped entirely.
		if (files == null) {
			return;
		}
		Set<String> fileNames = Arrays.stream(files)
				.map(File::getName)
				.collect(Collectors.toSet());

		// Keys are resource ids the repository counts as available, with their last request time.
		Map<String, Long> availableRequestTimes = swupUpdateCacheRepository.lastRequestTimesForAvailableResources();
		// Records with no matching file are removed from the repository so they are no longer
		// served or counted.
		Set<String> obsoleteCacheResourceIds = availableRequestTimes.keySet().stream()
				.filter(key -> !fileNames.contains(key))
				.collect(Collectors.toSet());
		if (!obsoleteCacheResourceIds.isEmpty()) {
			cleanResourcesWithLogging(obsoleteCacheResourceIds, "Cleaned resource missing from the file system");
		}

		// Compared against the summed File.length values, so the limit is in bytes.
		long maxCacheSize = systemConfig.getLongSetting(SwupCacheSetting.MAX_CACHE_SIZE);
		// Only files with an available record count toward the size; other files, such as ".part"
		// files, are ignored.
		File[] cachedFiles = Arrays.stream(files)
				.filter(file -> availableRequestTimes.containsKey(file.getName()))
				.toArray(File[]::new);
		long usedSize = Arrays.stream(cachedFiles).mapToLong(File::length).sum();
		// Ascending by last request time, so the least recently requested files are evicted first.
		// Example: limit 100, A (60 bytes, older) and B (50 bytes): 110 > 100, so A is deleted,
		// leaving 50 and stopping.
		Arrays.sort(cachedFiles, Comparator.comparing(file -> availableRequestTimes.get(file.getName())));
		for (File f : cachedFiles) {
			if (usedSize <= maxCacheSize) {
				break;
			}
			long len = f.length();
			String fileName = f.getName();
			// If delete fails, usedSize is unchanged and the loop moves on to the next file.
			if (f.delete()) {
				cleanResourcesWithLogging(
					Collections.singleton(fileName),
					"Cleaned available resource because cache size exceeds the limit",
					ImmutableMap.of("limit", maxCacheSize)
				);
				usedSize -= len;
			}
		}
	}

	@Scheduled (fixedRate = CLEANUP_OUTDATED_CACHE_RATE)
	@VisibleForTesting
	public void cleanupOutdated() {
		// For each status, removes files and records older than that status's TTL and logs each
		// with the TTL.
		Stream.of(SwupCacheDownloadStatus.values())
				.map(downloadStatus -> FCollections.entry(downloadStatus, getOutdatedResourceIdWithFilesCleanedUp(downloadStatus)))
				.filter(entry -> !entry.getValue().isEmpty())
				.forEach(entry -> cleanResourcesWithLogging(
					entry.getValue(),
					"Cleaned resource with expired download time of download status " +
							StringUtils.toLowerCase(entry.getKey().toString()),
					ImmutableMap.of("ttl", ttlMap.get(entry.getKey()))
				));
	}

	private Set<String> getOutdatedResourceIdWithFilesCleanedUp(SwupCacheDownloadStatus downloadStatus) {
		// An id is kept for record removal when its file is already gone or was deleted. A failed
		// delete keeps the record, so the next run retries it.
		return swupUpdateCacheRepository.getOutdatedResourceIds(downloadStatus, ttlMap.get(downloadStatus)).stream()
				.filter(resourceId -> {
					File file = new File(cacheDir, resourceId);
					return !file.exists() || file.delete();
				})
				.collect(Collectors.toSet());
	}

	private void cleanResourcesWithLogging(Collection<String> cacheResourceIds, String resourcePrefix) {
		cleanResourcesWithLogging(cacheResourceIds, resourcePrefix, null);
	}

	private void cleanResourcesWithLogging(Collection<String> cacheResourceIds, String resourcePrefix, Map<String, Object> additionalArgs) {
		// URLs must be read before cleanResourcesCache removes the records; the lookup is skipped
		// when INFO logging is off.
		final Map<String, String> resourceUrlsByIds = logger.isInfoEnabled()
				? swupUpdateCacheRepository.getResourceUrlsByIds(cacheResourceIds)
				: Collections.emptyMap();

		swupUpdateCacheRepository.cleanResourcesCache(cacheResourceIds);
		if (!resourceUrlsByIds.isEmpty()) {

			// Example: prefix "P" with {limit: 100} gives template P: id="{}", url="{}",
			// limit="{}" and params [id, url, 100]; keys and values come from the same map in
			// matching order.
			StringBuilder resourceTemplateBuilder = new StringBuilder(resourcePrefix + ": id=\"{}\", url=\"{}\"");
			if (additionalArgs != null && !additionalArgs.isEmpty()) {
				additionalArgs.keySet().forEach(argName -> resourceTemplateBuilder.append(", ").append(argName).append("=\"{}\""));
			}
			resourceUrlsByIds.forEach((key, value) -> {
				List<Object> resourceParams = new ArrayList<>();
				resourceParams.add(key);
				resourceParams.add(value);
				if (additionalArgs != null && !additionalArgs.isEmpty()) {
					resourceParams.addAll(additionalArgs.values());
				}
				logger.info(resourceTemplateBuilder.toString(), resourceParams.toArray());
			});
		}
	}

	public long getUsedDiskSpace() {
		// Counts recursively, only files named after an available resource id; returns 0 when the
		// directory is absent.
		if (cacheDir.isDirectory()) {
			Map<String, Long> availableRequestTimes = swupUpdateCacheRepository.lastRequestTimesForAvailableResources();
			return FileUtils.listFiles(cacheDir, null, true).stream()
					.filter(file -> availableRequestTimes.containsKey(file.getName()))
					.mapToLong(File::length)
					.sum();
		}
		return 0L;
	}

	public Map<Long, SwupManualCacheEntry> getManualDeliveryCacheEntries() {
		return swupUpdateCacheRepository.getManualDeliveryCacheEntries();
	}

	@Override
	protected UrlDownloader selectDownloader(SwupResourceQuery resourceQuery) {
		// When configured, the reverse downloader serves manual delivery even on non-proxy nodes.
		// Otherwise manual delivery off a proxy gets no downloader.
		if (reverseDownloader != null && resourceQuery.isManualDelivery()) {
			return reverseDownloader;
		}
		if (resourceQuery.isManualDelivery() && !ProxyInstanceChecker.isProxyNode()) {
			return null;
		}
		return super.downloader;
	}

	@Override
	protected Map<String, String> getHeaders(SwupResourceQuery resourceQuery) {
		// Manual requests send the delivery type header, plus the update id only when a digest is
		// present.
		if (!resourceQuery.isManualDelivery()) {
			return super.getHeaders(resourceQuery);
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("Fs-Update-Delivery", SwupUpdateDelivery.MANUAL.getType());
		if (resourceQuery.getFsUpdateDigest() != null) {
			headers.put("Fs-Update-Id", resourceQuery.getFsUpdateDigest());
		}
		return headers;
	}

	@Override
	@Transactional
	protected void handleSuccessfulDownload(SwupResourceQuery resourceQuery, DownloadResult result) {
		super.handleSuccessfulDownload(resourceQuery, result);
		// On proxy nodes, a download whose query has a manual link is marked as manually cached
		// under that link.
		if (ProxyInstanceChecker.isProxyNode()) {
			swupUpdateCacheRepository.getResourceLinkIdIfManuallyCached(resourceQuery)
					.ifPresent(linkId -> swupUpdateCacheRepository.updateManuallyCachedResource(resourceQuery.getUri(), linkId));
		}
	}

	@Transactional
	public boolean storeFromFile(URI uri, InputStream inputStream, long manualLinkId) {
		SwupResourceQuery resourceQuery = new SwupResourceQuery(uri);
		File cachedFile = locateCachedFile(resourceQuery);
		// The copy goes to a ".part" sibling first, so the final name never holds a half-written
		// file; the move then replaces any earlier copy.
		File partialFile = new File(cachedFile.getPath() + ".part");
		try {
			Files.copy(inputStream,
					partialFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			Files.move(partialFile.toPath(),
					cachedFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			// Last-modified is the current time in whole seconds × 1000, so an instant of 1.7 s is
			// stored as 1000.
			swupUpdateCacheRepository.storeKnownResource(resourceQuery,
					new DownloadResult(HttpStatus.OK, false, clock.instant().getEpochSecond() * 1000));
			swupUpdateCacheRepository.updateManuallyCachedResource(uri, manualLinkId);
			logger.info("Resource has been manually added to the cache: url: \"{}\"", uri);
			return true;
		} catch (IOException e) {
			logger.error("Error while copying file to \"{}\"", cachedFile, e);
			// On failure the partial file is removed, the repository is not updated and false is
			// returned.
			partialFile.delete();
			return false;
		}
		finally {
			// Runs after both success and failure, so a newly stored file can push out older ones
			// when the cache exceeds its limit.
			cleanupIfNeeded();
		}
	}
}
