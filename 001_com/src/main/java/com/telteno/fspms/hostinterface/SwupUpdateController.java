/*
 * Serves software-update package downloads over HTTP in two forms: a GetPackage command on the
 * fsmsh.dll path and a GET plus HEAD pair on /swup/update. Both GET mappings lead into one
 * package-private download method. That method checks the URI, builds a SwupResourceQuery, asks
 * SwupUpdateCacheService for a cached file and streams the file back while counting the bytes
 * served. The HEAD mapping uses the same URI and date parsing but only looks the file up. Each
 * pipeline reports the caller's identities to the last-connection-time consumer when it is
 * subscribed, and publishes its reply on the event loop captured when the handler was called.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.util.NotFoundException;
import com.telteno.common.util.time.TimeUtils;
import com.telteno.fspms.api.su.SoftwareUpdateService;
import com.telteno.fspms.hostinterface.exceptions.AcceptedException;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.cache.CacheFile;
import com.telteno.fspms.service.counter.Counter;
import com.telteno.fspms.service.counter.CounterRepository;
import com.telteno.fspms.service.swup.update.SwupResourceQuery;
import com.telteno.fspms.service.swup.update.SwupUpdateCacheService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.FileRead;
import com.google.common.annotations.VisibleForTesting;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@RestController
public class SwupUpdateController {
    /**
     * Receives the caller identities once for each subscription of a download or HEAD pipeline.
     */
    private final Consumer<List<String>> swupLastConnectionTimeUpdater;
    private final CounterRepository counterRepository;
    private final SwupUpdateCacheService swupUpdateCacheService;
    private final SoftwareUpdateService softwareUpdateService;
    /**
     * Supplies the scheduler of the event loop handling the current request; each handler reads it
     * at its start.
     */
    private final CurrentEventLoop currentEventLoop;

    public SwupUpdateController(final Consumer<List<String>> swupLastConnectionTimeUpdater,
                                final CounterRepository counterRepository,
                                final SwupUpdateCacheService swupUpdateCacheService,
                                final SoftwareUpdateService softwareUpdateService,
                                final CurrentEventLoop currentEventLoop) {
        this.swupLastConnectionTimeUpdater = swupLastConnectionTimeUpdater;
        this.counterRepository = counterRepository;
        this.swupUpdateCacheService = swupUpdateCacheService;
        this.softwareUpdateService = softwareUpdateService;
        this.currentEventLoop = currentEventLoop;
    }

    @GetMapping(path = "/fsms/fsmsh.dll", params = {"FSMSCommand=GetPackage", "Type=" + PackageTypes.SWUP_UPDATE_TYPE}, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> download(@RequestParam final Map<String, String> params) {
        // The command form carries no date, delivery or digest headers, so all three are null. No
        // If-Modified-Since timestamp is used, and uriToResourceQuery leaves the update id null.
        // Identities come from the request parameters rather than a bearer header.
        return download(
                params.get("FileName"),
                HostInterfaceUtils.getHostIdentities(params),
                null,
                null,
                null);
    }

    @GetMapping(path = "/swup/update", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public Mono<ResponseEntity<Flux<DataBuffer>>> download(@RequestParam final String uri,
                                                           @RequestHeader(required = false) final String bearer,
                                                           @RequestHeader(name = "If-Modified-Since",
                                                                   required = false) final String ifModifiedSince,
                                                           @RequestHeader(name = "Fs-Update-Delivery",
                                                                   required = false) final String fsUpdateDelivery,
                                                           @RequestHeader(name = "Fs-Update-Id",
                                                                   required = false) final String fsUpdateDigest) {
        // A non-blank bearer header becomes a one-element identity list; a missing or blank one
        // gives an empty list.
        return download(
                uri,
                StringUtils.isNotBlank(bearer) ? Collections.singletonList(bearer) : Collections.emptyList(),
                ifModifiedSince,
                fsUpdateDelivery,
                fsUpdateDigest);
    }

    @VisibleForTesting
    Mono<ResponseEntity<Flux<DataBuffer>>> download(final String uri,
                                                    final List<String> identities,
                                                    final String ifModifiedSince,
                                                    final String fsUpdateDelivery,
                                                    final String fsUpdateDigest) {
        // Captured on the calling thread before the chain moves to the elastic scheduler, so the
        // response can be published back on this loop.
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        // Parsed eagerly, so a malformed header throws BadRequestException from this call itself
        // rather than as an error signal of the returned Mono.
        final Long timestamp = readHttpDate(ifModifiedSince);

        // The URI is checked first and then combined with the subscriber context by the
        // DownloadLimitGuard combinator; the next step treats that combinator's result as the URI.
        // subscribeOn moves this work and the digest dictionary lookup onto the elastic scheduler.
        // An empty cache result fails with the shared AcceptedException instead of completing
        // without a body. The identities are reported on subscription, and publishOn moves the
        // final response back to the captured loop.
        return Mono.fromSupplier(() -> getUri(uri))
                .zipWith(Mono.subscriberContext(), DownloadLimitGuard.acquireDownloadPermit())
                .map(validUri -> uriToResourceQuery(validUri, fsUpdateDigest, fsUpdateDelivery))
                .subscribeOn(Schedulers.elastic())
                .flatMap(query -> swupUpdateCacheService.cache(query, timestamp))
                .switchIfEmpty(Mono.error(DOWNLOAD_SCHEDULED_EXCEPTION))
                .flatMap(cachedItem -> toResponseEntity(cachedItem, requestEventLoop))
                .doOnSubscribe(s -> swupLastConnectionTimeUpdater.accept(identities))
                .publishOn(requestEventLoop);
    }

    /**
     * Answers only whether the resource is available, with Last-Modified when known and no body.
     * Unlike download, it calls find rather than cache and skips both the DownloadLimitGuard step
     * and the elastic scheduler. An empty result becomes NotFoundException.
     */
    @RequestMapping(path = "/swup/update", method = RequestMethod.HEAD)
    public Mono<ResponseEntity<Void>> resourceExists(@RequestParam final String uri,
                                                     @RequestHeader(required = false) final String bearer,
                                                     @RequestHeader(name = "If-Modified-Since",
                                                             required = false) final String ifModifiedSince) {
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        final List<String> identities =
                StringUtils.isNotBlank(bearer) ? Collections.singletonList(bearer) : Collections.emptyList();
        final Long timestamp = readHttpDate(ifModifiedSince);

        return Mono.fromSupplier(() -> getUri(uri))
                .map(SwupResourceQuery::new)
                .flatMap(query -> swupUpdateCacheService.find(query, timestamp))
                .switchIfEmpty(Mono.error(new NotFoundException()))
                .map(this::toNoContentResponse)
                .doOnSubscribe(s -> swupLastConnectionTimeUpdater.accept(identities))
                .publishOn(requestEventLoop);
    }

    private Mono<ResponseEntity<Flux<DataBuffer>>> toResponseEntity(final CacheFile cachedItem,
                                                                    final Scheduler requestEventLoop) {
        final ResponseEntity.BodyBuilder okResponse = ResponseEntity.ok();
        // Last-Modified is set only when the cached file has a timestamp.
        Optional.ofNullable(cachedItem.getLastModified()).ifPresent(okResponse::lastModified);
        // The body is the cached file read on the request's event loop. Each buffer adds its
        // readable byte count to the served-bytes counter as it is emitted, so the counter grows
        // with what is actually streamed. For example, two 8192-byte buffers add 16384 even if the
        // transfer stops there.
        return Mono.just(okResponse)
                .map(entity -> entity.body(FileRead.readFile(cachedItem.getFile().toPath(), requestEventLoop)
                        .doOnNext(buffer -> counterRepository
                                .incrementCounter(Counter.SWUP_UPDATE_BYTES_SERVED_TO_CLIENTS, buffer.readableByteCount()))));
    }

    private SwupResourceQuery uriToResourceQuery(final URI uri, final String fsUpdateDigest,
                                                 final String fsUpdateDelivery) {
        // A blank digest header means no update id. Otherwise the digest is uppercased before the
        // dictionary lookup, so "ab12" is looked up as "AB12", while the query keeps the header
        // text as received.
        final Integer updateId = StringUtils.isBlank(fsUpdateDigest) ? null :
                softwareUpdateService.getSoftwareUpdateDigestDictionary()
                        .getKey(com.telteno.common.lang.StringUtils.toUpperCase(fsUpdateDigest));
        final SwupUpdateDelivery updateDelivery = SwupUpdateDelivery.valueByTypeOrNull(fsUpdateDelivery);
        return new SwupResourceQuery(uri, fsUpdateDigest, updateId, updateDelivery);
    }

    private ResponseEntity<Void> toNoContentResponse(final CacheFile cachedItem) {
        final ResponseEntity.BodyBuilder okResponse = ResponseEntity.ok();
        final Long lastModified = cachedItem.getLastModified();
        if (lastModified != null)
            okResponse.lastModified(lastModified);

        return okResponse.build();
    }

    /**
     * Converts the If-Modified-Since text into a UTC timestamp; null stays null. Unparsable text
     * becomes BadRequestException, whose message quotes the text that was being parsed.
     */
    private Long readHttpDate(final String lastModified) {
        if (lastModified == null)
            return null;

        try {
            return TimeUtils.toUtcTimestamp(lastModified);
        } catch (final DateTimeParseException e) {
            final String message = String.format("Failed to read Last-Modified header: %s", e.getParsedString());
            throw new BadRequestException(message, e);
        }
    }

    private URI getUri(final String uri) {
        // A blank value and a syntax error both become BadRequestException; the syntax-error
        // message quotes the value as received, before any replacement.
        if (StringUtils.isBlank(uri))
            throw new BadRequestException("URI is not specified");

        try {
            // Each space is changed to '+' before parsing, so "pkg v2.bin" becomes "pkg+v2.bin"
            // and parses instead of being rejected for the space.
            return new URI(uri.replace(' ', '+'));
        } catch (final URISyntaxException e) {
            throw new BadRequestException("Invalid uri=\"" + uri + "\"");
        }
    }

    /**
     * A single instance, created when the class loads and reused for every request whose cache
     * lookup comes back empty.
     */
    private static final AcceptedException DOWNLOAD_SCHEDULED_EXCEPTION =
            new AcceptedException("Software update has been scheduled for download");
}
