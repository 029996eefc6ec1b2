/*
 * Remembers, per operation id, the latest download failure and the time it was recorded, and
 * replays that failure as an error until it expires. Failures arrive through storeKnownResource or
 * storeFailure. getResourceIfAvailable either lets the download proceed or returns the remembered
 * error. A scheduled sweep drops expired entries; the map is concurrent because the sweep and
 * requests may run at once.
 */
package com.telteno.fspms.service.installation;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.service.cache.CacheResource;
import com.telteno.fspms.service.cache.DownloadCacheRepository;
import com.telteno.fspms.service.cache.DownloadResult;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

/**
 * Caches installation package download failures per operation id.
 *
 * <p>"Not found" failures are kept longer than retryable failures.
 */
@Repository("installationPackageCacheRepository")
public class InstallationPackageCacheRepository implements DownloadCacheRepository<Long> {

  /**
   * Read once at class load from the system property jarCacheFailureTtl, given in seconds and
   * defaulting to 600, which becomes 600000 ms.
   */
  private static final long DEFAULT_CACHE_TTL = SECONDS.toMillis(Long.getLong("jarCacheFailureTtl", 600));
  private static final long NOT_FOUND_CACHE_TTL = HOURS.toMillis(24);

  @VisibleForTesting
  final Map<Long, Pair<RuntimeException, Long>> failedResources = new ConcurrentHashMap<>();

  private final TimeSource timeSource;

  public InstallationPackageCacheRepository(TimeSource timeSource) {
    this.timeSource = timeSource;
  }

  @Override
  public Mono<CacheResource> getResourceIfAvailable(Long operationId, Long modifiedSince) {
    Pair<RuntimeException, Long> status = failedResources.get(operationId);
    // An absent or expired entry lets the download go ahead. An expired entry stays in the map
    // until the sweep removes it.
    if (status == null || isObsolete(status.getLeft(), status.getRight(), timeSource.getTime())) {
      return Mono.just(new CacheResource(String.valueOf(operationId), null));
    }

    return Mono.error(status.getLeft());
  }

  /**
   * With the default TTL of 600000, a failure stored at 1000000 is obsolete at now = 1700000
   * (1000000 < 1100000) but still active at 1500000.
   */
  private boolean isObsolete(RuntimeException failure, long time, long now) {
    long ttl = DEFAULT_CACHE_TTL;
    if (failure instanceof NotFoundException) {
      ttl = NOT_FOUND_CACHE_TTL;
    }

    return time < now - ttl;
  }

  @Override
  public void resourceRequested(Long operationId) {
    // do nothing
  }

  @Override
  public void storeKnownResource(Long operationId, DownloadResult downloadResult) {
    if (downloadResult.isFailed()) {
      if (downloadResult.getHttpStatus() == HttpStatus.NOT_FOUND) {
        rememberNotFound(operationId);
      } else {
        rememberRetryLater(operationId);
      }
    }
  }

  /**
   * Classifies the failure by exception type instead of HTTP status. A new generic exception is
   * stored, not e itself.
   */
  public void storeFailure(long operationId, Throwable e) {
    if (e instanceof NotFoundException) {
      rememberNotFound(operationId);
    } else {
      rememberRetryLater(operationId);
    }
  }

  /**
   * Each new failure overwrites the entry and restarts its TTL.
   */
  private void rememberRetryLater(Long operationId) {
    RetryLaterException retryLater = new RetryLaterException("Failed to download installation package");
    failedResources.put(operationId, Pair.of(retryLater, timeSource.getTime()));
  }

  private void rememberNotFound(Long operationId) {
    NotFoundException notFound = new NotFoundException("Installation package was not found");
    failedResources.put(operationId, Pair.of(notFound, timeSource.getTime()));
  }

  /**
   * Runs every five minutes; removing through the values view removes the entries from the map.
   */
  @Scheduled(fixedRate = 5 * 60 * 1000)
  @VisibleForTesting
  void cleanupObsoleteFailures() {
    long now = timeSource.getTime();
    failedResources.values().removeIf(v -> isObsolete(v.getLeft(), v.getRight(), now));
  }
}
