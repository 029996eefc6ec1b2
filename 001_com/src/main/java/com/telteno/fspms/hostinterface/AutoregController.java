/*
 * Accepts an uploaded autoreg package, parses its body into status data (an OID-to-value map and
 * an OID-to-table map) and applies it to the sending host through StatusUpdateService. The host is
 * found or created from the request parameters and zipped with the parsed body, so the update runs
 * only when both are present. The reply is the fixed text "autoreg.hrg", emitted once the chain
 * completes, including when it completes empty. Format errors in the body surface as
 * BadRequestException labelled "autoreg".
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.status.StatusData;
import com.telteno.common.util.FileFormatException;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Clock;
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
public class AutoregController {

    private final HostIdentityService identityService;
    private final StatusUpdateService statusUpdateService;
    private final CurrentEventLoop currentEventLoop;
    private final Clock clock;

    public AutoregController(HostIdentityService identityService,
                             StatusUpdateService statusUpdateService,
                             CurrentEventLoop currentEventLoop,
                             Clock clock) {
        this.identityService = identityService;
        this.statusUpdateService = statusUpdateService;
        this.currentEventLoop = currentEventLoop;
        this.clock = clock;
    }

    @PostMapping(path = "/fsms/fsmsh.dll",
                 params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.AUTOREG_TYPE},
                 produces = MediaType.TEXT_PLAIN_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}") // Default value: 1MB
    public Mono<String> upload(@RequestBody Publisher<DataBuffer> content,
                               @RequestParam Map<String, String> params) {
        // Taken at call time, on the thread that received the request, so the chain can switch
        // back to that loop after the update.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();

        // Unlike the alert upload, a host that is not found is created here, so an autoreg package
        // can introduce a new host.
        Mono<Host> host = identityService.findHostOrCreate(HostInterfaceUtils.getHostIdentities(params));
        // join gathers every body buffer into one before parsing; passing true asks for the buffer
        // to be released when the stream is closed.
        Mono<StatusData> statusData = DataBufferUtils.join(content)
                .map(buf -> buf.asInputStream(true))
                .map(this::parse);

        // then() drops the update result and replies with the fixed text; it also does so if the
        // zip completes empty, and an error from either side propagates instead.
        return host.zipWith(statusData)
                // The autoreg of a host not yet known counts as its full status, which registers it; a known host is
                // only updated.
                .flatMap(hostAndStatus -> statusUpdateService.update(hostAndStatus.getT1(),
                        new StatusData(hostAndStatus.getT2().getOidToValueMap(), hostAndStatus.getT2().getOidToTableMap(),
                                !hostAndStatus.getT1().isRegistered()), clock.millis()))
                // Continue on the event loop that received the request.
                .publishOn(requestEventLoop)
                .then(Mono.just("autoreg.hrg"));
    }

    /**
     * The two-argument StatusData built here carries only the parsed maps; upload builds a new one
     * that adds whether the host is already registered.
     */
    private StatusData parse(InputStream content) {
        try {
            PolicyValuesCollector collector = new AutoregFileParser().parse(content);
            return new StatusData(collector.getOidToValueMap(), collector.getOidToTableMap());
        } catch (FileFormatException e) {
            throw new BadRequestException(e, "autoreg");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
