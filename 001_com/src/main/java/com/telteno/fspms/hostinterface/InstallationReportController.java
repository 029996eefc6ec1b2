/*
 * Accepts installation reports posted as JSON to two command variants of one endpoint and passes
 * them to the installation service. Each handler joins the streamed body into one buffer, decodes
 * it to a string and parses it into an InstallationReport. Malformed JSON or a missing
 * installationUuid is rejected with BadRequestException. The validate command passes only the UUID
 * to an existence check, while the report command passes the whole report to be saved. Both
 * handlers capture the event-loop scheduler when the handler runs, so the completion signal is
 * delivered back on it after the service work.
 */
package com.telteno.fspms.hostinterface;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspms.api.installation.InstallationReport;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.installation.InstallationReportServiceImpl;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@RestController
public class InstallationReportController {
    
    /**
     * Body size cap of 128 * 1024 = 131072 bytes, turned into a string for the annotation on both
     * handlers.
     */
    private static final int REPORT_JSON_MAX_SIZE = 128 * 1024;

    private final InstallationReportServiceImpl service;

    private final CurrentEventLoop currentEventLoop;
    
    public InstallationReportController(InstallationReportServiceImpl service, CurrentEventLoop currentEventLoop) {
        this.service = service;
        this.currentEventLoop = currentEventLoop;
    }

    @PostMapping(path = "/fsms/fsmsh.dll", params = "FSMSCommand=ValidateInstallationUuid")
    @MaxRequestBodySize("" + REPORT_JSON_MAX_SIZE) 
    public Mono<Void> validateInstallation(@RequestBody Publisher<DataBuffer> content) {
        // Taken before the chain is assembled, so publishOn can return downstream signals to this
        // scheduler whatever thread the service call completes on.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        return parse(content)
                .map(InstallationReport::getInstallationUuid)
                .flatMap(service::verifyInstallationExists)
                .publishOn(requestEventLoop);
    }

    @PostMapping(path = "/fsms/fsmsh.dll", params = "FSMSCommand=ReportInstallationResult")
    @MaxRequestBodySize("" + REPORT_JSON_MAX_SIZE)
    public Mono<Void> reportInstallationResult(@RequestBody Publisher<DataBuffer> content) {
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        return parse(content)
                .flatMap(service::saveInstallationResult)
                .publishOn(requestEventLoop);
    }

    private Mono<InstallationReport> parse(Publisher<DataBuffer> content) {
        // Joins every chunk into one buffer first, because JSON cannot be parsed from partial
        // chunks.
        return org.springframework.core.io.buffer.DataBufferUtils.join(content)
                .map(DataBufferUtils::dataBufferToString)
                .map(this::parse);
    }
    
    /**
     * Called from map, so the unchecked BadRequestException becomes an error signal on the Mono
     * rather than escaping the handler.
     */
    private InstallationReport parse(String reportJson) throws BadRequestException {
        InstallationReport report;
        try {
            report = JsonUtils.fromJson(reportJson, InstallationReport.class);
        } catch (JsonProcessingException e) {
            throw new BadRequestException("Error parsing JSON", e);
        }
        // A report that parses but has no installationUuid, for example "{}", is rejected here, so
        // both service calls receive a non-null UUID.
        String installationUuid = report.getInstallationUuid();
        if (installationUuid == null) {
            throw new BadRequestException("installationUuid field not found in installation report");
        }
        return report;
    }
}
