/*
 * Receives three kinds of host messages over reactive HTTP: status messages, alerts and antivirus
 * scan reports. Each endpoint joins the streamed body into one string and resolves the sending
 * host from the request headers, then zips the two before calling the status update and host
 * message services. Alerts, and scan reports while populateAlertsFromReport is true, can also
 * yield a last-infection status taken from the newest qualifying alert; it is written only after
 * the alerts are inserted. Each pipeline publishes its result on the scheduler captured from the
 * current event loop when the request arrived.
 */
package com.telteno.fspms.oneclient.web.host;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.io.ByteArray;
import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.StatusData;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.hostmessage.AlertSource;
import com.telteno.fspms.api.hostmessage.DisMessageUtils;
import com.telteno.fspms.api.hostmessage.DisReport;
import com.telteno.fspms.api.hostmessage.DisReportDescriptionKt;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.hostmessage.alerts.AlertTypeExtensionsKt;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.oneclient.service.CcrAuthenticationService;
import com.telteno.fspms.oneclient.service.dis.DisStatus;
import com.telteno.fspms.oneclient.service.dis.DisStatusConverter;
import com.telteno.fspms.service.hostmessage.HostMessageServiceImpl;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;
import com.google.common.annotations.VisibleForTesting;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

@RestController
public class DisController extends OneClientControllerExceptionHandler {

    /**
     * Fills OID value and table maps from a DisStatus; the package-private constructor lets tests
     * pass their own.
     */
    private final DisStatusConverter disStatusConverter;
    private final CcrAuthenticationService ccrAuthenticationService;
    private final StatusUpdateService statusUpdateService;
    private final Clock clock;
    private final HostMessageServiceImpl hostMessageService;
    private final CurrentEventLoop currentEventLoop;
    /**
     * Defaults to true when the property is absent; when false, scan reports are still stored but
     * yield no alerts and no status update.
     */
    @Value("${populateAlertsFromReport:true}")
    private boolean populateAlertsFromReport;

    @Inject
    public DisController(final CcrAuthenticationService ccrAuthenticationService,
                        final StatusUpdateService statusUpdateService,
                        final Clock clock,
                        final HostMessageServiceImpl hostMessageService,
                        final CurrentEventLoop currentEventLoop) {
        // Builds its own converter and delegates, so the converter is not a container dependency.
        this(new DisStatusConverter(),
                ccrAuthenticationService,
                statusUpdateService,
                clock,
                hostMessageService,
                currentEventLoop);
    }

    @VisibleForTesting
    DisController(final DisStatusConverter disStatusConverter,
                  final CcrAuthenticationService ccrAuthenticationService,
                  final StatusUpdateService statusUpdateService,
                  final Clock clock,
                  final HostMessageServiceImpl hostMessageService,
                  final CurrentEventLoop currentEventLoop) {
        this.disStatusConverter = disStatusConverter;
        this.ccrAuthenticationService = ccrAuthenticationService;
        this.statusUpdateService = statusUpdateService;
        this.clock = clock;
        this.hostMessageService = hostMessageService;
        this.currentEventLoop = currentEventLoop;
    }

    /**
     * Accept status messages from 1Client.
     */
    @PostMapping(path = "/dis/v1/tenant/{tenantId}/topic/status/contentformat/psb-status-message-v1")
    @MaxRequestBodySize("${maxUploadedPackageSize:2097152}")
    public Mono<Void> status(@RequestBody final Flux<DataBuffer> requestBody, final ServerHttpRequest httpRequest) {
        // Captured before any asynchronous step so that later signals are published back on the
        // loop that was current for this request.
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        // Unlike the alert and report endpoints, which use findManagedHost, status messages go
        // through findHostOrCreate.
        final Mono<Host> host = ccrAuthenticationService.findHostOrCreate(httpRequest.getHeaders());

        // join buffers the whole body, capped by MaxRequestBodySize (default 2097152 bytes, 2
        // MiB), before decoding; one body may hold several status messages, hence the list.
        final Mono<List<DisStatus>> disStatuses = org.springframework.core.io.buffer.DataBufferUtils.join(requestBody)
                .map(DataBufferUtils::dataBufferToString)
                .map(m -> DisMessageUtils.toMessages(m, DisStatus.class));

        // zip waits for both the host and the parsed list, and if either completes empty nothing
        // is updated. Each status becomes one updateAwait with its own clock reading, and
        // reduce(Mono::and) joins their completions: for statuses a, b, c the result is
        // a.and(b).and(c). An empty list gives Mono.empty.
        return Mono.zip(host, disStatuses)
                .flatMap(hostAndStatuses -> hostAndStatuses.getT2().stream()
                        .map(s -> statusUpdateService.updateAwait(
                                hostAndStatuses.getT1(), toStatusData(s), clock.millis())
                        ).reduce(Mono::and).orElseGet(Mono::empty)
                ).publishOn(requestEventLoop);
    }

    /**
     * Both converter calls write into the same table map, extractInstruction first and then
     * extractData; the full-status flag is copied from the message unchanged.
     */
    private StatusData toStatusData(DisStatus status) {
        Map<String, String> oidToValueMap = new HashMap<>();
        Map<String, List<String[]>> oidToTableMap = new HashMap<>();
        disStatusConverter.extractInstruction(status, oidToTableMap);
        disStatusConverter.extractData(status, oidToValueMap, oidToTableMap);
        return new StatusData(oidToValueMap, oidToTableMap, status.isFullStatus);
    }

    @PostMapping(path = "/dis/v1/tenant/{tenantId}/topic/alert/contentformat/psb-alert-message-v1")
    @MaxRequestBodySize("${maxUploadedPackageSize:2097152}")
    public Mono<Void> alerts(@RequestBody final Flux<DataBuffer> requestBody, final ServerHttpRequest httpRequest) {
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        final Mono<Host> host = ccrAuthenticationService.findManagedHost(httpRequest.getHeaders());
        // Read once, so every alert and the status update from this request share one timestamp.
        final long time = clock.millis();
        // zipWith puts the body text in T1 and the host in T2, which is why acceptAlerts receives
        // them in swapped order.
        return org.springframework.core.io.buffer.DataBufferUtils.join(requestBody)
                .map(DataBufferUtils::dataBufferToString)
                .zipWith(host)
                .flatMap(hostWithAlerts -> acceptAlerts(hostWithAlerts.getT2(), hostWithAlerts.getT1(), time))
                .publishOn(requestEventLoop);
    }

    /**
     * Parses the body into alerts and inserts them with the request time. If one of them
     * qualifies, the status built from the newest qualifying alert is applied afterwards.
     */
    private Mono<Void> acceptAlerts(Host host, String content, long time) {
        List<Alert> alerts = DisAlertParser.parseDisAlerts(content);
        StatusData status = getLastInfectionStatusData(alerts);
        Mono<Void> insertAlerts = hostMessageService.insertAlerts(host, alerts, time);
        if (status != null) {
            // then subscribes to the status update only after the alert insertion completes, so
            // the status never lands before its alerts.
            return insertAlerts.then(statusUpdateService.updateAwait(host, status, time));
        } else {
            return insertAlerts;
        }
    }

    @PostMapping(
            path = "/dis/v1/tenant/{tenantId}/topic/av-scan-report/contentformat/av-scan-report-v1",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @MaxRequestBodySize("${maxUploadedPackageSize:2097152}")
    public Mono<Void> reports(@RequestBody final Flux<DataBuffer> requestBody, final ServerHttpRequest httpRequest) {
        final Scheduler requestEventLoop = currentEventLoop.getScheduler();
        final Mono<Host> host = ccrAuthenticationService.findManagedHost(httpRequest.getHeaders());
        final long time = clock.millis();

        // Only this endpoint turns a JsonMappingException raised anywhere in the pipeline into a
        // BadRequestException, which the inherited handler answers with 400 and the message text.
        return org.springframework.core.io.buffer.DataBufferUtils.join(requestBody)
                .map(DataBufferUtils::dataBufferToString)
                .zipWith(host)
                .flatMap(hostWithReports -> acceptReport(hostWithReports.getT2(), hostWithReports.getT1(), time))
                .publishOn(requestEventLoop)
                .onErrorMap(JsonMappingException.class, e -> new BadRequestException(e.getMessage()));
    }

    /**
     * A body may be a single JSON report or several reports in a row. Each report stays paired
     * with its own JSON text, so that text can be stored as is alongside the parsed form.
     */
    private Mono<Void> acceptReport(final Host host, final String json, final long time) {
        Flux<Tuple2<DisReport, String>> reportPairPublisher;
        // A single-report parse that throws UncheckedIOException sends the body to the
        // multi-report path: the bytes are split into separate JSON strings and each is parsed in
        // turn.
        try {
            // Try to parse as a single report
            final DisReport disReport = DisMessageUtils.toMessage(json, DisReport.class);
            // A Flux of exactly one (report, JSON) pair.
            reportPairPublisher = Flux.from(Mono.just(disReport).zipWith(Mono.just(json)));
        } catch (UncheckedIOException e) {
            // This is many json reports instead of single json report
            final ByteArray bytes = new ByteArray(StringUtils.getUtf8Bytes(json));
            // DisMessageUtils.toStringMessages API is not reactive
            reportPairPublisher = Flux.fromIterable(DisMessageUtils.toStringMessages(bytes.getInputStream()))
                    .concatMap(objectJson -> Mono.just(DisMessageUtils.toMessage(objectJson, DisReport.class))
                            .zipWith(Mono.just(objectJson)));
        }

        // concatMap handles reports one at a time and in order. insertScanningReport yields the
        // stored report's index, which is paired with the DisReport and passed on, so every alert
        // can point back to its report. If the insert completes empty, zipWith drops that report's
        // alerts. then() discards the values and signals completion.
        return reportPairPublisher
                .map(this::buildScanningReport)
                .concatMap(
                        pair -> hostMessageService.insertScanningReport(host, pair.getT1(), time).zipWith(Mono.just(pair.getT2())))
                .concatMap(pair -> acceptAlertsFromReport(host, pair.getT2(), pair.getT1(), time))
                .then();
    }

    /**
     * The source is converted with spaceContainsToCamelHumps and then mapped to a component id,
     * which feeds the description JSON. The original JSON is kept as UTF-8 bytes together with the
     * charset name. The DisReport is returned as well, for building alerts later.
     */
    private Tuple2<ScanningReport, DisReport> buildScanningReport(final Tuple2<DisReport, String> disReportToOrigJson) {
        final DisReport disReport = disReportToOrigJson.getT1();
        final String origJson = disReportToOrigJson.getT2();
        String source = AlertTypeExtensionsKt.getComponentId(StringUtils.spaceContainsToCamelHumps(disReport.getSource()));
        final ScanningReport scanningReport = new ScanningReport(
                disReport,
                JsonUtils.toJson(DisReportDescriptionKt.from(disReport, source)),
                origJson.getBytes(StandardCharsets.UTF_8),
                StandardCharsets.UTF_8.name());
        return Tuples.of(scanningReport, disReport);
    }

    /**
     * Builds one alert per infected object, each tagged with the normalised source, the report end
     * time and reportIdx. The last-infection rule is the same as in acceptAlerts.
     */
    private Mono<Void> acceptAlertsFromReport(final Host host,
                                              final DisReport disReport,
                                              final long reportIdx,
                                              final long time) {
        if (!populateAlertsFromReport) {
            return Mono.empty();
        }
        final String source = StringUtils.spaceContainsToCamelHumps(disReport.getSource());
        final List<DisReport.InfectedObject> infectedObjects = disReport.getInfectedObjects();

        final List<Alert> alerts = new ArrayList<>(infectedObjects.size());
        for (final DisReport.InfectedObject infectedObject : infectedObjects) {
            alerts.add(Alert.buildAlertFromReport(infectedObject, source, disReport.getEndTime(), reportIdx));
        }

        // An empty list skips the service call entirely.
        Mono<Void> insertAlerts = alerts.isEmpty()
                ? Mono.empty()
                : hostMessageService.insertAlerts(host, alerts, time);

        StatusData status = getLastInfectionStatusData(alerts);
        if (status != null) {
            return insertAlerts.then(statusUpdateService.updateAwait(host, status, time));
        }

        return insertAlerts;
    }

    /**
     * Walks from the last alert back to the first and returns the first non-null status. For [A
     * qualifies, B does not, C qualifies] it returns C's; for [A, B does not] it returns A's. An
     * empty list gives null.
     */
    @Nullable
    private StatusData getLastInfectionStatusData(List<Alert> alerts) {
        for (int i = alerts.size() - 1; i >= 0; i--) {
            StatusData status = getLastInfectionStatusData(alerts.get(i));
            if (status != null) {
                return status;
            }
        }
        return null;
    }

    /**
     * Gives null unless the alert is an infection alert with at least one message parameter and
     * its product source is neither FSAV_FOR_EXCHANGE nor FSAV_FOR_SHAREPOINT. Otherwise the
     * infection name, object, time and lower-cased action go under four fixed OIDs, with an empty
     * table map and the full-status flag false. Missing infection data also gives null.
     */
    @Nullable
    private StatusData getLastInfectionStatusData(Alert alert) {
        // Exchange and SharePoint alerts do not update the last infection status
        if (!alert.isInfectionAlert()
                || alert.getMessageParamsForDisAlert().length == 0
                || AlertTypeExtensionsKt.getSource(alert.getProductOid()) == AlertSource.FSAV_FOR_EXCHANGE
                || AlertTypeExtensionsKt.getSource(alert.getProductOid()) == AlertSource.FSAV_FOR_SHAREPOINT
        ) {
            return null;
        }
        return alert.getInfectionData().map(infectionData -> {
            final Map<String, String> oidToValueMap = new HashMap<>();
            oidToValueMap.put("1.3.6.1.4.1.2213.12.2.115.200.210", infectionData.infectionName());
            oidToValueMap.put("1.3.6.1.4.1.2213.12.2.115.200.220", infectionData.infectionObject());
            // Integer division truncates: a time of 5999 is stored as "5".
            oidToValueMap.put("1.3.6.1.4.1.2213.12.2.115.200.200", String.valueOf(alert.getTime() / 1000));
            oidToValueMap.put("1.3.6.1.4.1.2213.12.2.115.200.230", StringUtils.toLowerCase(alert.getAction().name()));
            return new StatusData(oidToValueMap, new HashMap<>(), false);
        }).orElse(null);
    }

    /**
     * Test hook that overrides the injected property value.
     */
    @VisibleForTesting
    void setPopulateAlertsFromReport(final boolean populateAlertsFromReport) {
        this.populateAlertsFromReport = populateAlertsFromReport;
    }
}
