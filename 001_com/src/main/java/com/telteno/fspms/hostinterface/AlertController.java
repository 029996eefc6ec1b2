/*
 * Accepts an uploaded alert package by HTTP POST, parses its body into an Alert and stores it for
 * the host that sent it. The host lookup, driven by request parameters, and the body parse are two
 * Monos zipped together, so the insert runs only when both have produced a value; if either
 * completes empty, nothing is inserted and the reply is empty. The reply text is the id from the
 * insert with ".trp" appended. Format errors in the body surface as BadRequestException labelled
 * "alert".
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.util.FileFormatException;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import java.io.InputStream;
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
public class AlertController {

    private final HostIdentityService identityService;
    private final HostMessageServiceImpl hostMessageService;
    private final CurrentEventLoop currentEventLoop;
    private final Clock clock;

    public AlertController(HostIdentityService identityService,
                           HostMessageServiceImpl hostMessageService,
                           CurrentEventLoop currentEventLoop,
                           Clock clock) {
        this.identityService = identityService;
        this.hostMessageService = hostMessageService;
        this.currentEventLoop = currentEventLoop;
        this.clock = clock;
    }

    @PostMapping(path = "/fsms/fsmsh.dll",
                 params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.ALERT_TYPE},
                 produces = MediaType.TEXT_PLAIN_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:1048576}") // Default value: 1MB
    public Mono<String> upload(@RequestBody Publisher<DataBuffer> content,
                               @RequestParam Map<String, String> params) {
        // Captured at call time, while still on the thread that received the request, so the chain
        // can switch back to that loop after the insert.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();

        // Host identities come from the query or form parameters of the same request.
        Mono<Host> host = identityService.findImportedHost(HostInterfaceUtils.getHostIdentities(params));
        // join gathers every body buffer into one, so the parser sees the whole file as a single
        // stream; passing true asks for the buffer to be released when the stream is closed.
        Mono<Alert> alert = DataBufferUtils.join(content)
                .map(buf -> buf.asInputStream(true))
                .map(this::parse);

        // The insert takes the host, the parsed alert and the current time from the injected
        // clock; for example, an insert that yields id 42 makes the reply "42.trp".
        return host.zipWith(alert)
                .flatMap(hostAndAlert -> hostMessageService.insertAlert(
                        hostAndAlert.getT1(), hostAndAlert.getT2(), clock.millis()))
                // Continue on the event loop that received the request.
                .publishOn(requestEventLoop)
                .map(id -> id + ".trp");
    }

    /**
     * A new parser is built for each body because the parser keeps per-file state in its fields;
     * UncheckedIOException from a read error is not caught here and passes through as is.
     */
    private Alert parse(InputStream in) {
        try {
            return new AlertFileParser().parse(in);
        } catch (FileFormatException e) {
            throw new BadRequestException(e, "alert");
        }
    }
}
