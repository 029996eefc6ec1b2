/*
 * Serves files from a local cache directory and downloads them through a UrlDownloader when the
 * repository has no readable copy. cache asks the repository and maps the resource to a file under
 * cacheDir, named by the subclass. It keeps the file only if it is readable and records the
 * request; otherwise it falls back to the base class's storeToCache. storeToFile does the actual
 * download into a temp file and stores the result in the repository. Subclasses supply the file
 * name and URI, and may override the headers, the downloader choice, success handling and cleanup.
 */
package com.telteno.fspms.service.cache;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;

import reactor.core.publisher.Mono;

public abstract class DownloadCacheServiceBase<Id> extends CacheServiceBase<Id> {

    protected final UrlDownloader downloader;

    protected final DownloadCacheRepository<Id> downloadCacheRepository;

    public DownloadCacheServiceBase(UrlDownloader downloader,
                                    DownloadCacheRepository<Id> downloadCacheRepository,
                                    File cacheDir) {
        super(cacheDir);
        this.downloader = downloader;
        this.downloadCacheRepository = downloadCacheRepository;
    }

    @Override
    public Mono<CacheFile> cache(Id id, Long modifiedSince) {
        // storeToCache(id) is called as soon as cache runs, to build the fallback, but it is
        // subscribed only if the lookup yields no readable file.
        return downloadCacheRepository.getResourceIfAvailable(id, modifiedSince)
                .map(this::buildFromResource)
                .filter(cached -> cached.getFile().canRead())
                .doOnNext(file -> downloadCacheRepository.resourceRequested(id))
                .switchIfEmpty(storeToCache(id));
    }

    /**
     * Same lookup as cache, but it neither records a request nor downloads; it is empty when the
     * resource is absent or its file is unreadable.
     */
    public Mono<CacheFile> find(Id id, Long modifiedSince) {
        return downloadCacheRepository.getResourceIfAvailable(id, modifiedSince)
                .map(this::buildFromResource)
                .filter(cached -> cached.getFile().canRead());
    }

    /**
     * Looks up with no modified-since bound. Resources without a last-modified time are skipped,
     * and the result is then an empty completion.
     */
    public Mono<Void> checkIfModified(Id id, Runnable handleIfModified) {
        return downloadCacheRepository.getResourceIfAvailable(id, null)
                .filter(cached -> Objects.nonNull(cached.getLastModified()))
                .flatMap(cached -> checkUpstreamIfModified(id, cached, handleIfModified));
    }

    public Mono<Void> checkUpstreamIfModified(Id id, CacheResource resource, Runnable handleIfModified) {
        return Mono.create(sink -> {
            UrlDownloader resourceDownloader = selectDownloader(id);
            // No downloader for this id means the check is skipped and the Mono completes.
            if (resourceDownloader == null) {
                sink.success();
            } else {
                resourceDownloader.exists(getUri(id), resource.getLastModified(), result -> {
                    try {
                        // Any status other than 304 counts as modified, error statuses included.
                        // The finally block completes the sink even if the handler throws.
                        if (result.getHttpStatus() != HttpStatus.NOT_MODIFIED) {
                            handleIfModified.run();
                        }
                    } finally {
                        sink.success();
                    }
                });
            }
        });
    }

    private CacheFile buildFromResource(CacheResource resource) {
        File resourceFile = new File(cacheDir, getFileName(resource));
        return new CacheFile(resourceFile, resource.getLastModified(), resource.getLinkedManually());
    }

    @Override
    protected Mono<Void> storeToFile(Id id, File tempFile) {
        UrlDownloader urlDownloader = selectDownloader(id);
        // No downloader for this id gives an empty Mono, so nothing is written to the temp file.
        if (urlDownloader == null) {
            return Mono.empty();
        }

        return Mono.create(sink -> urlDownloader.download(getUri(id), getHeaders(id), tempFile, result -> {
            // Success is signalled before the result is stored and cleanup runs. A failed result
            // errors the sink with a bare RuntimeException and is still recorded in the
            // repository.
            if (!result.isFailed()) {
                sink.success();
                handleSuccessfulDownload(id, result);
                cleanupIfNeeded();
            } else {
                sink.error(new RuntimeException());
                downloadCacheRepository.storeKnownResource(id, result);
            }
        }));
    }

    protected abstract String getFileName(CacheResource resource);

    protected abstract URI getUri(Id id);

    /**
     * Override hook; no extra request headers by default.
     */
    protected Map<String, String> getHeaders(Id id) {
        return Collections.emptyMap();
    }

    /**
     * Override hook choosing a downloader per id; returning null makes downloads and upstream
     * checks skip that id.
     */
    protected UrlDownloader selectDownloader(Id id) {
        return downloader;
    }

    protected void handleSuccessfulDownload(Id id, DownloadResult result) {
        downloadCacheRepository.storeKnownResource(id, result);
    }

    /**
     * Override hook run after each successful download; it does nothing by default.
     */
    protected void cleanupIfNeeded() {
    }

}
