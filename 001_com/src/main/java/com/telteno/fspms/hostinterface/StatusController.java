/*
 * Accepts status package uploads from hosts and passes them to StatusUpdateService. The host is
 * found from the query-parameter identities, or created when unknown. Meanwhile the body is
 * collected and parsed in the old policy file format into OID-to-value and OID-to-table maps. Once
 * both are ready, the update runs with the current clock time, and when it completes the reply is
 * the fixed text "orig.ipf". A malformed body maps to BadRequestException.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.common.status.StatusData;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;
import com.telteno.fspm.policy.file.OldPolicyFileParser;
import com.telteno.fspm.policy.file.PolicyFileParsingException;
import com.telteno.fspm.policy.file.PolicyValuesCollector;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.hostinterface.exceptions.BadRequestException;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.status.StatusUpdateService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;
import com.google.common.collect.ImmutableSet;

import java.time.Clock;
import java.util.Map;
import java.util.Set;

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
public class StatusController {
    private final HostIdentityService identityService;
    private final StatusUpdateService statusUpdateService;
    private final CurrentEventLoop currentEventLoop;
    private final Clock clock;
    /**
     * Built once in the constructor and immutable, so every request shares it. The parser leaves
     * these OIDs out of the collected status.
     */
    private final Set<String> skippedOids;

    public StatusController(
            HostIdentityService identityService,
            StatusUpdateService statusUpdateService,
            CurrentEventLoop currentEventLoop,
            Clock clock,
            @Value("#{systemProperties ['removeLinuxWatchedFiles'] ?: true}") boolean removeLinuxWatchedFiles
    ) {
        this.identityService = identityService;
        this.statusUpdateService = statusUpdateService;
        this.currentEventLoop = currentEventLoop;
        this.clock = clock;
        // removeLinuxWatchedFiles comes from the system property of the same name and defaults to
        // true. The second OID is therefore skipped unless that property is set to false.
        this.skippedOids = getSkippedOids(removeLinuxWatchedFiles);
    }

    private Set<String> getSkippedOids(boolean removeLinuxWatchedFiles) {
        ImmutableSet.Builder<String> skippedOids = ImmutableSet.builder();
        // This OID is skipped regardless of configuration.
        skippedOids.add("1.3.6.1.4.1.2213.11.2.18.21");

        if (removeLinuxWatchedFiles) {
            skippedOids.add("1.3.6.1.4.1.2213.45.2.70.20"); // WatchedFiles for Linux hosts
        }
        return skippedOids.build();
    }

    @PostMapping(
            path = "/fsms/fsmsh.dll",
            params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.STATUS_TYPE},
            produces = MediaType.TEXT_PLAIN_VALUE
    )
    @MaxRequestBodySize("${maxUploadedPackageSize:2097152}")
    public Mono<String> upload(@RequestBody Publisher<DataBuffer> content, @RequestParam Map<String, String> params) {
        // Captured on the request's event loop so the reply can be switched back to it after the
        // update.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        Mono<Host> host = identityService.findHostOrCreate(HostInterfaceUtils.getHostIdentities(params));
        // The whole body is joined into one buffer and copied to a byte array before parsing.
        Mono<StatusData> statusData = org.springframework.core.io.buffer.DataBufferUtils.join(content)
                .map(DataBufferUtils::dataBufferToBytes)
                .map(this::parse);
        return host.zipWith(statusData)
                .flatMap(hostAndStatus ->
                        statusUpdateService.update(hostAndStatus.getT1(), hostAndStatus.getT2(), clock.millis())
                )
                .publishOn(requestEventLoop)
                .then(Mono.just("orig.ipf"));
    }

    private StatusData parse(byte[] content) {
        try {
            // A new parser and collector are created per call, so concurrent requests share no
            // parsing state.
            OldPolicyFileParser parser = new OldPolicyFileParser(skippedOids, true);
            PolicyValuesCollector collector = new PolicyValuesCollector();
            parser.parse(content, content.length, collector);
            return new StatusData(collector.getOidToValueMap(), collector.getOidToTableMap());
        } catch (PolicyFileParsingException e) {
            // Parsing failures in the uploaded body become a bad request.
            throw new BadRequestException(e, "incremental policy");
        }
    }
}
