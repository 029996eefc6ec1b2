/*
 * Accepts scanning report uploads from hosts, parses them into ScanningReport objects and stores
 * them through HostMessageServiceImpl. The reply is the stored message id plus ".htm". The host is
 * looked up from the identities in the query parameters while the body is collected and parsed.
 * The two results are then combined, and only then is the report inserted, with the current clock
 * time as its receive time. Report format errors become BadRequestException.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.util.FileFormatException;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@RestController
public class ScanningReportController {
    private final HostIdentityService identityService;
    private final HostMessageServiceImpl hostMessageService;
    private final CurrentEventLoop currentEventLoop;
    private final ScanningReportHtmlCleaner htmlCleaner;
    /**
     * Byte limit for the request body, read from the maxUploadedPackageSize system property and
     * defaulting to 1048576 (1 MiB).
     */
    private final long maxPackageSize;
    private final Clock clock;

    public ScanningReportController(
            HostIdentityService identityService,
            HostMessageServiceImpl hostMessageService,
            CurrentEventLoop currentEventLoop,
            ScanningReportHtmlCleaner htmlCleaner,
            @Value("#{systemProperties ['maxUploadedPackageSize'] ?: 1048576}") long maxPackageSize,
            Clock clock
    ) {
        this.identityService = identityService;
        this.hostMessageService = hostMessageService;
        this.currentEventLoop = currentEventLoop;
        this.htmlCleaner = htmlCleaner;
        this.maxPackageSize = maxPackageSize;
        this.clock = clock;
    }

    @PostMapping(
            path = "/fsms/fsmsh.dll",
            params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.SCANNING_REPORT_TYPE},
            produces = MediaType.TEXT_PLAIN_VALUE
    )
    public Mono<String> upload(@RequestBody Publisher<DataBuffer> content, @RequestParam Map<String, String> params) {
        // Captured while still on the request's event loop, so the result can be switched back to
        // it after the insert, which may finish on another thread.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        Mono<Host> host = identityService.findImportedHost(HostInterfaceUtils.getHostIdentities(params));
        // The body goes through truncate with maxPackageSize and is joined into one buffer. It is
        // then opened as a stream that releases the buffer when closed; parse closes it.
        Mono<ScanningReport> report = org.springframework.core.io.buffer.DataBufferUtils.join(
                DataBufferUtils.truncate(content, maxPackageSize)
        ).map(dataBuffer -> dataBuffer.asInputStream(true))
                .map(this::parse);
        // zipWith waits for both the host and the report. If the host lookup completes empty,
        // nothing is inserted and the response completes empty. Example: an insert returning id 42
        // answers "42.htm".
        return host.zipWith(report)
                .flatMap(hostAndReport ->
                        hostMessageService.insertScanningReport(hostAndReport.getT1(), hostAndReport.getT2(), clock.millis())
                )
                .publishOn(requestEventLoop)
                .map(id -> id + ".htm");
    }

    private ScanningReport parse(InputStream inputStream) {
        // try-with-resources closes the stream, which releases the joined buffer even when parsing
        // fails.
        try (inputStream) {
            return new ScanningReportFileParser(htmlCleaner).parse(inputStream);
        } catch (FileFormatException e) {
            // A format problem in the uploaded file becomes a bad request. I/O failures, including
            // one on close, are wrapped unchecked so they can travel through the Mono.
            throw new BadRequestException(e, "scanning report");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
