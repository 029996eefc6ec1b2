/*
 * Accepts an uploaded unknown-applications report from a host and stores its application entries
 * for that host. The host is resolved from the request parameters. Meanwhile the whole body is
 * joined into one buffer and parsed by a new UnknownApplicationsParser. Once both are ready, the
 * parsed list goes to ApplicationServiceImpl with the current clock time, and the reply is the
 * text "unknown.arp".
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.util.FileFormatException;
import com.telteno.fspms.api.app.Application;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.app.ApplicationServiceImpl;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@RestController
public class UnknownApplicationsController {
    private final HostIdentityService identityService;
    private final ApplicationServiceImpl applicationService;
    private final CurrentEventLoop currentEventLoop;
    private final Clock clock;

    public UnknownApplicationsController(final HostIdentityService identityService,
                                        final ApplicationServiceImpl applicationService,
                                        final CurrentEventLoop currentEventLoop,
                                        final Clock clock) {
        this.identityService = identityService;
        this.applicationService = applicationService;
        this.currentEventLoop = currentEventLoop;
        this.clock = clock;
    }

    /**
     * The body size limit defaults to 1048576 bytes (1 MiB) when the maxUploadedPackageSize
     * property is not set.
     */
    @PostMapping(
            path = "/fsms/fsmsh.dll",
            params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.UNKNOWN_APPLICATIONS_TYPE},
            produces = MediaType.TEXT_PLAIN_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}")
    public Mono<String> upload(@RequestBody final Publisher<DataBuffer> content,
                               @RequestParam final Map<String, String> params) {
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();

        // If no imported host matches, this Mono is empty. zipWith then completes empty and
        // updateApplications is skipped, yet the final then still emits "unknown.arp".
        final Mono<Host> host = identityService.findImportedHost(HostInterfaceUtils.getHostIdentities(params));
        // Passing true to asInputStream has the joined buffer released when the stream is closed.
        final Mono<List<Application>> apps = DataBufferUtils.join(content)
                .map(dataBuffer -> dataBuffer.asInputStream(true))
                .map(this::parse);

        // The clock is read when the update step runs, not when the request arrived.
        return host.zipWith(apps)
                .flatMap(hostAndApps -> applicationService.updateApplications(
                        hostAndApps.getT1(),
                        hostAndApps.getT2(),
                        clock.millis()))
                .publishOn(requestEventLoop)
                .then(Mono.just("unknown.arp"));
    }

    /**
     * A new parser is created for each call because it keeps per-file state. Format errors become
     * BadRequestException, and I/O errors become an unchecked RuntimeException so they can be
     * thrown inside map.
     */
    private List<Application> parse(final InputStream content) {
        try {
            return new UnknownApplicationsParser().parse(content);
        } catch (final FileFormatException e) {
            throw new BadRequestException(e, "unknown applications");
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
