/*
 * Serves a host's policy package as an octet stream over GET. The download handler validates the
 * client's counter, collects host identities from the query parameters and looks up the imported
 * host. It then asks the export service for a policy only if it changed since that counter. An
 * unchanged policy becomes a NotModifiedException, while a changed one is streamed as buffers by
 * PolicyFileGenerator. Policy validation failures during lookup or generation are logged with the
 * host identities and turned into RetryLaterException.
 */
package com.telteno.fspms.hostinterface;

import static org.springframework.http.MediaType.APPLICATION_OCTET_STREAM_VALUE;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.fspms.api.policy.PolicyValidationException;
import com.telteno.fspms.hostinterface.exceptions.NotModifiedException;
import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;
import com.telteno.fspms.policy.PolicyCounterUtils;
import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.policy.PolicyExportService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;

@RestController
public class PolicyController {
    
    /**
     * Logger named after this class via thisClass(); it records policy validation failures
     * together with the host identities.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final HostIdentityService hostIdentityService;
    private final PolicyExportService policyExportService;
    private final CurrentEventLoop currentEventLoop;
    private final DataBufferFactory dataBufferFactory;

    public PolicyController(HostIdentityService hostIdentityService, PolicyExportService policyExportService, 
            CurrentEventLoop currentEventLoop, DataBufferFactory dataBufferFactory) {
        this.hostIdentityService = hostIdentityService;
        this.policyExportService = policyExportService;
        this.currentEventLoop = currentEventLoop;
        this.dataBufferFactory = dataBufferFactory;
    }

    @GetMapping(path = "/fsms/fsmsh.dll", params = {"FSMSCommand=GetPackage", "Type=" + PackageTypes.POLICY_TYPE}, 
            produces = APPLICATION_OCTET_STREAM_VALUE)
    public Flux<DataBuffer> download(@RequestParam Map<String, String> params) {
        // Runs before the reactive chain is built, so anything it rejects fails the request before
        // any host lookup.
        String clientCounter = PolicyCounterUtils.requireBlankOrPositiveCounter(params.get("Counter"));
        // A missing value or anything other than "true" (case-insensitive) gives false, meaning
        // compact output without indentation or comments.
        boolean prettyFormat = Boolean.parseBoolean(params.get("PrettyFormat"));
        
        List<String> hostIdentities = HostInterfaceUtils.getHostIdentities(params);
        // Captured while the handler runs so the chain below can hop back to it.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        
        // If no imported host is found the Mono is empty, flatMap is skipped and the response
        // completes with no body. publishOn sits before file generation, so generation and its
        // errors happen on the request event loop. The error mapping comes last, so it also covers
        // validation failures thrown by the generator.
        return hostIdentityService.findImportedHost(hostIdentities)
                .flatMap(h -> policyExportService.exportPolicyIfChanged(h, clientCounter))
                .publishOn(requestEventLoop)
                .map(optionalPolicyExport -> optionalPolicyExport.updatedPolicies()
                        .orElseThrow(NotModifiedException::notModifiedException))
                .flatMapMany(policy -> PolicyFileGenerator.generatePolicyFile(policy, prettyFormat, dataBufferFactory))
                .doOnError(PolicyValidationException.class, 
                        e -> logger.error("Error while serving policy to a client identified by " + hostIdentities, e))
                .onErrorMap(PolicyValidationException.class, 
                        e -> new RetryLaterException("Cannot generate policy file: " + e.getMessage(), e));
    }
}
