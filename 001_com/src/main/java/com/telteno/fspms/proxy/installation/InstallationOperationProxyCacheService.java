/*
 * Keeps a local disk cache of installation packages, keyed by operation id, on top of the shared
 * download-cache base. At startup, files in the old naming format are renamed to "<id>.jar". An
 * hourly job probes upstream for each cached id, records the outcome in the cache repository and
 * deletes files upstream reports as 404. Upstream URIs are built from the configured server's
 * scheme, host and port only. Byte counters and a recursive directory sum report cache usage.
 */
package com.telteno.fspms.proxy.installation;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.su.CacheUsageStatistics;
import com.telteno.fspms.service.cache.CacheResource;
import com.telteno.fspms.service.cache.DownloadCacheServiceBase;
import com.telteno.fspms.service.cache.UrlDownloader;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.counter.CounterState;
import com.telteno.fspms.service.installation.InstallationPackageCacheRepository;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Mono;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class InstallationOperationProxyCacheService extends DownloadCacheServiceBase<Long> {
    private static final long CLEANUP_OUTDATED_CACHE_RATE = 60 * 60 * 1000; // 1 hour
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());
    /**
     * Matches any name ending in "_<digits>.jar" and captures the new-format name: "pkg_42.jar"
     * yields "42.jar".
     */
    private static final Pattern oldCacheEntryNamePattern = Pattern.compile(".*_(\\d+\\.jar)");

    private final URI upstreamServer;
    private final CounterRepository counterRepository;

    public InstallationOperationProxyCacheService(URI upstreamServer, UrlDownloader installationPackagesDownloader,
                                                  InstallationPackageCacheRepository installationPackageCacheRepository,
                                                  CounterRepository counterRepository,
                                                  @Value("${dataPath}/installation-packages") File cacheDir) {
        super(installationPackagesDownloader, installationPackageCacheRepository, cacheDir);
        this.upstreamServer = upstreamServer;
        this.counterRepository = counterRepository;
    }

    /**
     * Migrate cache file names from the old format to the new format.
     */
    @PostConstruct
    public void migrateCacheEntries() {
        // Files.list is not recursive, so only entries directly in the cache directory are
        // migrated, although cleanup and usage scans walk subdirectories too.
        try (Stream<Path> files = Files.list(cacheDir.toPath())) {
            files.forEach(this::moveOrDelete);
        } catch (IOException ignored) {
            // Cache directory cannot be listed, nothing to migrate
        }
    }

    private void moveOrDelete(Path file) {
        Matcher matcher = oldCacheEntryNamePattern.matcher(file.getFileName().toString());
        if (matcher.matches()) {
            String newFileName = matcher.group(1);
            try {
                // Without REPLACE_EXISTING the move fails when "<id>.jar" already exists. The
                // fallback then deletes the old-format file and keeps the existing new-format
                // entry.
                Files.move(file, file.resolveSibling(newFileName));
            } catch (IOException e) {
                try {
                    Files.delete(file);
                } catch (IOException ignored) {
                    // If both move and delete failed, ignore the file
                }
            }
        }
    }

    /**
     * The completed Mono carries no value. When the base lookup finds the entry, then() just
     * signals completion. When it finds nothing, an upstream existence check is started whose
     * result is stored through the callback, and the Mono completes empty after that call returns.
     */
    public Mono<Void> exists(Long operationId) {
        return find(operationId, null)
                .switchIfEmpty(Mono.defer(() -> {
                    downloader.exists(getUri(operationId), null,
                            result -> downloadCacheRepository.storeKnownResource(operationId, result));
                    return Mono.empty();
                }))
                .then();
    }

    @Override
    protected String getFileName(Long operationId) {
        // For example, operation 42 maps to "42.jar". getOperationId below reverses this.
        return operationId.toString() + ".jar";
    }

    @Override
    protected String getFileName(CacheResource resource) {
        return resource.getResourceId() + ".jar";
    }

    /**
     * The ".jar" check ignores case, and the last four characters are stripped before parsing:
     * "42.JAR" gives 42. Non-numeric stems such as "pkg_42.jar", and names without the suffix,
     * give null and are skipped by the cleanup scan.
     */
    private Long getOperationId(String fileName) {
        if (StringUtils.toLowerCase(fileName).endsWith(".jar")) {
            try {
                return Long.parseLong(fileName.substring(0, fileName.length() - ".jar".length()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected URI getUri(Long operationId) {
        try {
            return new URI(
                    upstreamServer.getScheme(),
                    null,
                    upstreamServer.getHost(),
                    upstreamServer.getPort(),
                    "/installation/operation/" + operationId,
                    null,
                    null);
        } catch (URISyntaxException e) {
            // The checked exception is wrapped so getUri can satisfy the base-class signature and
            // be used inside lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * This method cleanups outdated resources periodically.
     * <p>
     * Outdated resources are those no longer found on the upstream server.
     */
    @Scheduled(fixedRate = CLEANUP_OUTDATED_CACHE_RATE)
    public void cleanupOutdatedResources() {
        // Every status is recorded in the repository, but only a 404 evicts the file; other errors
        // leave it cached.
        getCachedOperations().forEach(this::cleanResourceIfNotFound);
    }

    private Set<Long> getCachedOperations() {
        // The walk is recursive and collects into a set, so the same id found in several
        // subdirectories is probed only once. A listing failure is logged and treated as an empty
        // cache.
        try (Stream<Path> cachedResources = Files.walk(cacheDir.toPath())) {
            return cachedResources
                    .filter(Files::isRegularFile)
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .map(this::getOperationId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            logger.error("Cannot fetch cached installation packages at \"{}\"", cacheDir);
            return Collections.emptySet();
        }
    }

    private void cleanResourceIfNotFound(Long operationId) {
        downloader.exists(getUri(operationId), null, result -> {
            downloadCacheRepository.storeKnownResource(operationId, result);
            if (result.getHttpStatus() == HttpStatus.NOT_FOUND) {
                removeOutdatedResource(operationId);
            }
        });
    }

    private void removeOutdatedResource(Long operationId) {
        // A file that is already missing is skipped. A failed delete is silent and leaves the file
        // for the next hourly run.
        File file = locateCachedFile(operationId);
        if (file.exists()) {
            if (file.delete()) {
                logger.info("Evicted installation package \"{}\" from the cache", file.getName());
            }
        }
    }

    @Transactional(readOnly = true)
    public CacheUsageStatistics getCacheUsageStatistics() {
        // Both counters are read in one read-only transaction. The reset time reported is the one
        // from the downloaded-bytes counter.
        Map<Counter, CounterState> counters = counterRepository.getCounterStates(
                Counter.INSTALLATION_PACKAGE_BYTES_DOWNLOADED_FROM_UPSTREAM,
                Counter.INSTALLATION_PACKAGE_BYTES_SERVED_TO_CLIENTS
        );
        return new CacheUsageStatistics(
                counters.get(Counter.INSTALLATION_PACKAGE_BYTES_DOWNLOADED_FROM_UPSTREAM).getValue(),
                counters.get(Counter.INSTALLATION_PACKAGE_BYTES_SERVED_TO_CLIENTS).getValue(),
                counters.get(Counter.INSTALLATION_PACKAGE_BYTES_DOWNLOADED_FROM_UPSTREAM).getResetTime());
    }

    public long getUsedDiskSpace() {
        if (cacheDir.isDirectory()) {
            // Sums the lengths of all regular files under the cache directory, recursively and
            // with any extension, so leftover old-format files count too. It returns 0 when the
            // path is missing or is not a directory.
            return FileUtils.listFiles(cacheDir, null, true)
                    .stream()
                    .mapToLong(File::length)
                    .sum();
        }
        return 0;
    }
}
