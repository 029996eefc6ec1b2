/*
 * Accepts diagnostic package uploads on one path by either POST or PUT. Both delegate to the same
 * private method. The host lookup from the headers, not yet resolved, and the streamed body both
 * go to FsdiagService. After the store completes, the plain-text response is always the fixed name
 * "fsdiag.tar.gz". The body limit defaults to 268435456 bytes (256 MiB), far above the 2 MiB
 * default of the DIS message endpoints.
 */
package com.telteno.fspms.oneclient.web.host;

import com.telteno.fspms.oneclient.service.CcrAuthenticationService;
import com.telteno.fspms.service.fsdiag.FsdiagService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@RestController
public class FsdiagUploadController extends OneClientControllerExceptionHandler {

    private final CcrAuthenticationService ccrAuthenticationService;
    private final FsdiagService fsdiagService;
    private final CurrentEventLoop currentEventLoop;

    /**
     * The only constructor, so Spring injects through it without an explicit annotation.
     */
    public FsdiagUploadController(final CcrAuthenticationService ccrAuthenticationService,
                                  final FsdiagService fsdiagService,
                                  final CurrentEventLoop currentEventLoop) {
        this.ccrAuthenticationService = ccrAuthenticationService;
        this.fsdiagService = fsdiagService;
        this.currentEventLoop = currentEventLoop;
    }

    @PostMapping(path = "/upload/package/fsdiag", produces = MediaType.TEXT_PLAIN_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:268435456}")
    public Mono<String> postFsdiag(@RequestBody final Publisher<DataBuffer> content,
                                     @RequestHeader final HttpHeaders httpHeaders) {
        return uploadFsdiag(content, httpHeaders);
    }

    @PutMapping(path = "/upload/package/fsdiag", produces = MediaType.TEXT_PLAIN_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:268435456}")
    public Mono<String> putFsdiag(@RequestBody final Publisher<DataBuffer> content,
                                    @RequestHeader final HttpHeaders httpHeaders) {
        return uploadFsdiag(content, httpHeaders);
    }

    /**
     * Unlike the DIS endpoints, the body is not joined here; the service consumes the stream
     * itself. The scheduler is read at call time, so completion is published on the request's
     * loop. then replaces whatever the store emits with the file name. Errors pass through
     * unchanged to the exception handler.
     */
    private Mono<String> uploadFsdiag(Publisher<DataBuffer> content, HttpHeaders httpHeaders) {
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        return fsdiagService
                .storeFsdiag(ccrAuthenticationService.findImportedHost(httpHeaders), content)
                .publishOn(requestEventLoop)
                .then(Mono.just("fsdiag.tar.gz"));
    }
}
