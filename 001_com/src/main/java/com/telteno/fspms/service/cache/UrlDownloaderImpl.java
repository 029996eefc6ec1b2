/*
 * Downloads an HTTP or HTTPS resource into a file, or sends a HEAD request to check whether it
 * exists. Each outcome reaches a caller-supplied completion handler as a DownloadResult,
 * asynchronously. Each call takes a fresh web client from the supplier. Any other scheme is
 * rejected by scheduling the failure handler on the elastic scheduler. Otherwise the call
 * subscribes a reactive pipeline whose handlers run on that scheduler and returns at once. While
 * downloading, the size of each received body buffer is added to the configured traffic counter.
 * Every request that enters a pipeline increments the request meter once when it ends, fails or is
 * canceled.
 */
package com.telteno.fspms.service.cache;

import com.telteno.common.http.ProxyAwareWebClient;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.LoggingUtils;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.utils.reactive.FileWrite;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.noop.NoopCounter;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

public class UrlDownloaderImpl implements UrlDownloader {

    /**
     * Fallback request meter for the four-argument constructor, so the increment calls in
     * doFinally need no null check and count nothing.
     */
    private static final NoopCounter NOOP_COUNTER = new NoopCounter(new Meter.Id("noop", Tags.empty(), null, null, Meter.Type.COUNTER));
    /**
     * The URI scheme must match one of these strings exactly, so the uppercase form "HTTP" is
     * rejected.
     */
    private static final Set<String> SUPPORTED_SCHEMES = Set.of("http", "https");

    private final Logger logger;
    private final Supplier<ProxyAwareWebClient> webClientSupplier;
    private final CounterRepository counterRepository;
    /**
     * Counter that receives the size of every body buffer read during a download.
     */
    private final Counter counter;
    private final io.micrometer.core.instrument.Counter requestCounter;

    public UrlDownloaderImpl(final Logger logger,
                             final Supplier<ProxyAwareWebClient> webClientSupplier,
                             final CounterRepository counterRepository,
                             final Counter counter) {
        // Delegates with NOOP_COUNTER, which turns off request counting.
        this(logger, webClientSupplier, counterRepository, counter, NOOP_COUNTER);
    }

    public UrlDownloaderImpl(final Logger logger,
                             final Supplier<ProxyAwareWebClient> webClientSupplier,
                             final CounterRepository counterRepository,
                             final Counter counter,
                             final io.micrometer.core.instrument.Counter requestCounter) {
        this.webClientSupplier = webClientSupplier;
        this.counterRepository = counterRepository;
        this.logger = logger;
        this.counter = counter;
        this.requestCounter = requestCounter;
    }

    @Override
    public void download(final URI uri, final Map<String, String> headers, final File toFile, final Consumer<DownloadResult> completionHandler) {
        // A client is fetched per call, so the proxy in effect now is used for this request and
        // for every log line about it.
        final ProxyAwareWebClient webClient = webClientSupplier.get();
        // The lambda runs only for a rejected scheme, and then on another thread. The handler is
        // therefore invoked asynchronously, as with real requests, and download returns without
        // sending anything.
        if(schemeUnsupported(uri, () -> handleUnsupportedScheme(uri, webClient, completionHandler))) {
            return;
        }
        // Set once the target path is opened for writing. The error and cancel handlers read it,
        // so a file that was never opened by this download is not deleted.
        final AtomicBoolean wasOpened = new AtomicBoolean();
        // Nothing is sent until subscribe at the end of the chain; the completion handler receives
        // the result later on an elastic thread.
        webClient.get()
                .uri(uri)
                .headers(h -> h.setAll(headers))
                .exchange()
                .flatMapMany(response -> {
                    // Any status other than 200, including other 2xx codes, is turned into an
                    // error signal. createException wraps the response in a
                    // WebClientResponseException, so handleError can read its status, for example
                    // 407.
                    if(response.statusCode() != HttpStatus.OK) {
                        return response.createException()
                                .handle((e, sink) -> sink.error(e));
                    }
                    final Flux<DataBuffer> body = response.bodyToFlux(DataBuffer.class);
                    // Per-response running total, read by handleSuccess for the success log line.
                    final AtomicLong byteCount = new AtomicLong();
                    final Flux<DataBuffer> content = body
                            .doOnNext(buffer -> {
                                int delta = buffer.readableByteCount();
                                byteCount.addAndGet(delta);
                                // Each buffer produces its own repository call. A body delivered
                                // in 1000 buffers makes 1000 incrementCounter calls, which the
                                // repository batches before writing.
                                counterRepository.incrementCounter(counter, delta);
                            });
                    // onSuccess fires after the content has been written. byteCount.get() is
                    // evaluated at that moment, so it holds the full body size.
                    return FileWrite.write()
                            .content(content)
                            .toPath(toFile::toPath)
                            .onOpen(path -> wasOpened.set(true))
                            .onSuccess(path -> handleSuccess(uri, response, byteCount.get(), webClient, completionHandler))
                            .onErrorConsumeContent()
                            .build();
                })
                .publishOn(Schedulers.elastic())
                .doOnError(e -> handleError(uri, toFile, wasOpened.get(), e, webClient, completionHandler))
                .doOnCancel(() -> handleCancel(uri, toFile, wasOpened.get(), webClient, completionHandler))
                .doFinally(signalType -> requestCounter.increment())
                .subscribe();
    }

    private void handleSuccess(final URI uri,
                               final ClientResponse response,
                               final long byteCount,
                               final ProxyAwareWebClient webClient,
                               final Consumer<DownloadResult> completionHandler) {
        // getLastModified from Spring's HttpHeaders yields -1 when the header is absent, so -1 can
        // appear in this log and in the result.
        logger.info("Successfully downloaded uri={} {}, bytes={}, lastModified={}",
                LoggingUtils.quoteForLog(uri),
                getProxyString(webClient),
                StringUtils.formatNumberWithCommas(byteCount),
                response.headers().asHttpHeaders().getLastModified());

        // The result carries status 200, failed set to false and the response's Last-Modified
        // value.
        completionHandler.accept(successfulDownload(response));
    }

    private void handleUnsupportedScheme(final URI uri, final ProxyAwareWebClient webClient, final Consumer<DownloadResult> completionHandler) {
        logger.error("Cannot download uri={} {}: unsupported scheme {}", LoggingUtils.quoteForLog(uri), getProxyString(webClient), uri.getScheme());
        // No HTTP status exists here, so the result's status is null.
        completionHandler.accept(failedDownload());
    }

    private void handleError(final URI uri,
                             final File file,
                             final boolean wasOpened,
                             final Throwable e,
                             final ProxyAwareWebClient webClient,
                             final Consumer<DownloadResult> completionHandler) {
        // A partially written file is removed so callers never find a truncated download at
        // toFile.
        if (wasOpened) {
            FileUtils.deleteQuietly(file);
        }
        // A 407 with a proxy configured gets a short message that names the proxy and has no stack
        // trace. A 407 without a proxy falls through to the general error log.
        if (getHttpStatus(e) == HttpStatus.PROXY_AUTHENTICATION_REQUIRED && webClient.getProxy() != null) {
            logger.error("Authentication with {} failed", webClient.getProxy().toSecureString());
        } else {
            logger.error("Cannot download uri={} {}:", LoggingUtils.quoteForLog(uri), getProxyString(webClient), e);
        }
        // The status is filled only for WebClientResponseException; other errors yield a null
        // status.
        completionHandler.accept(failedDownload(e));
    }

    private void handleCancel(final URI uri,
                              final File file,
                              final boolean wasOpened,
                              final ProxyAwareWebClient webClient,
                              final Consumer<DownloadResult> completionHandler) {
        // Same cleanup as on error, since a canceled stream may leave a partial file.
        if (wasOpened) {
            FileUtils.deleteQuietly(file);
        }
        logger.error("Cannot download uri={} {}: download was canceled", LoggingUtils.quoteForLog(uri), getProxyString(webClient));
        // A canceled result has the same shape as a failed one without status, so callers cannot
        // tell the two apart from the result alone.
        completionHandler.accept(canceledDownload());
    }

    @Override
    public void exists(final URI uri, final Long lastModified, final Consumer<DownloadResult> completionHandler) {
        // As in download, the client is fetched per call and is also used for proxy details in the
        // logs.
        final ProxyAwareWebClient webClient = webClientSupplier.get();
        if(schemeUnsupported(uri, () -> handleCheckUnsupportedScheme(uri, webClient, completionHandler))) {
            return;
        }
        // retrieve turns 4xx and 5xx responses into WebClientResponseException, so a 404 reaches
        // handleCheckError. A 304 is not treated as an error and arrives in doOnNext.
        webClient.head()
                .uri(uri)
                .headers(headers -> {
                    // Without a known timestamp the request is unconditional, so the server
                    // answers with the current status instead of 304.
                    if (lastModified != null) {
                        headers.setIfModifiedSince(lastModified);
                    }
                })
                .retrieve()
                .toBodilessEntity()
                .publishOn(Schedulers.elastic())
                .doOnNext(entity -> {
                    // Both branches report success. Only the log message differs, and the result
                    // keeps the real status so callers can tell 304 from 200.
                    if (entity.getStatusCode() == HttpStatus.NOT_MODIFIED) {
                        handleCheckNotModified(uri, entity, webClient, completionHandler);
                        return;
                    }
                    handleCheckSuccess(uri, entity, webClient, completionHandler);
                })
                .doOnError(e -> handleCheckError(uri, e, webClient, completionHandler))
                .doOnCancel(() -> handleCheckCancel(uri, webClient, completionHandler))
                .doFinally(signalType -> requestCounter.increment())
                .subscribe();
    }

    private void handleCheckSuccess(final URI uri,
                                    final ResponseEntity<Void> entity,
                                    final ProxyAwareWebClient webClient,
                                    final Consumer<DownloadResult> completionHandler) {
        logger.info("Resource exists: uri={} {}, lastModified={}",
                LoggingUtils.quoteForLog(uri), getProxyString(webClient), entity.getHeaders().getLastModified());
        // Built from the HEAD entity, so the result holds its status and Last-Modified header.
        completionHandler.accept(successfulDownload(entity));
    }

    private void handleCheckNotModified(final URI uri,
                                        final ResponseEntity<Void> entity,
                                        final ProxyAwareWebClient webClient,
                                        final Consumer<DownloadResult> completionHandler) {
        logger.info("Resource exists, not modified: uri={} {}, lastModified={}",
                LoggingUtils.quoteForLog(uri), getProxyString(webClient), entity.getHeaders().getLastModified());
        // Reported as not failed with status NOT_MODIFIED, which tells the caller the cached copy
        // is still current.
        completionHandler.accept(successfulDownload(entity));
    }

    private void handleCheckUnsupportedScheme(final URI uri, final ProxyAwareWebClient webClient, final Consumer<DownloadResult> completionHandler) {
        logger.error("Cannot check if resource exists: uri={} {}: unsupported scheme {}",
                LoggingUtils.quoteForLog(uri), getProxyString(webClient), uri.getScheme());
        // Failure without an HTTP status, like the download variant.
        completionHandler.accept(failedDownload());
    }

    private void handleCheckError(final URI uri,
                                  final Throwable e,
                                  final ProxyAwareWebClient webClient,
                                  final Consumer<DownloadResult> completionHandler) {
        HttpStatus httpStatus = getHttpStatus(e);
        // A missing resource is logged as a warning rather than an error, but it is still reported
        // as failed with status 404.
        if(httpStatus == HttpStatus.NOT_FOUND) {
            logger.warn("Resource does not exist: uri={} {}", LoggingUtils.quoteForLog(uri), getProxyString(webClient));
        } else if (getHttpStatus(e) == HttpStatus.PROXY_AUTHENTICATION_REQUIRED && webClient.getProxy() != null) {
            logger.error("Authentication with {} failed", webClient.getProxy().toSecureString());
        } else {
            logger.error("Cannot check if resource exists: uri={} {}:", LoggingUtils.quoteForLog(uri), getProxyString(webClient), e);
        }
        // Every error path reports failed, with the HTTP status when one can be extracted.
        completionHandler.accept(failedDownload(e));
    }

    private void handleCheckCancel(final URI uri, final ProxyAwareWebClient webClient, final Consumer<DownloadResult> completionHandler) {
        // Cancellation of a check is reported like a failure with no status.
        logger.error("Cannot check if resource exists: uri={} {}: download was canceled", LoggingUtils.quoteForLog(uri), getProxyString(webClient));
        completionHandler.accept(canceledDownload());
    }

    private boolean schemeUnsupported(final URI uri, final Runnable handler) {
        // Returning true tells the caller to stop, because the handler has already been scheduled
        // to report the rejection.
        if(!SUPPORTED_SCHEMES.contains(uri.getScheme())) {
            Schedulers.elastic().schedule(handler);
            return true;
        }
        return false;
    }

    private String getProxyString(final ProxyAwareWebClient webClient) {
        // Proxy details are rendered through toSecureString in every log line that names the
        // proxy.
        if (webClient.getProxy() != null) {
            return "using " + webClient.getProxy().toSecureString();
        }
        return "without a proxy";
    }

    private DownloadResult successfulDownload(final ClientResponse response) {
        // Used for downloads, where the status is always 200 by the time this runs.
        return new DownloadResult(response.statusCode(), false, response.headers().asHttpHeaders().getLastModified());
    }

    private DownloadResult successfulDownload(final ResponseEntity<?> entity) {
        // Used for HEAD checks, where the status may be 200, another 2xx code or 304.
        return new DownloadResult(entity.getStatusCode(), false, entity.getHeaders().getLastModified());
    }

    private DownloadResult failedDownload() {
        return new DownloadResult(null, true);
    }

    private DownloadResult failedDownload(Throwable e) {
        // A connection or I/O failure is not a WebClientResponseException, so it yields a null
        // status here.
        return new DownloadResult(getHttpStatus(e), true);
    }

    private DownloadResult canceledDownload() {
        return new DownloadResult(null, true);
    }

    private HttpStatus getHttpStatus(Throwable e) {
        // Returns null for any throwable that does not carry an HTTP response status.
        return e instanceof WebClientResponseException ? ((WebClientResponseException) e).getStatusCode() : null;
    }

}
