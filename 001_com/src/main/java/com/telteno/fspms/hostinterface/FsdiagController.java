/*
 * Accepts an uploaded fsdiag package through the fsmsh.dll command endpoint. It finds the imported
 * host from the Identity parameters and passes the request body to FsdiagService for storage. When
 * storage completes, it answers with the fixed text "fsdiag.tar.gz".
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.service.domain.HostIdentityService;
import com.telteno.fspms.service.fsdiag.FsdiagService;
import com.telteno.fspms.utils.reactive.CurrentEventLoop;
import com.telteno.fspms.utils.reactive.MaxRequestBodySize;

import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@RestController
public class FsdiagController {
    private final HostIdentityService identityService;
    private final FsdiagService fsdiagService;
    private final CurrentEventLoop currentEventLoop;

    public FsdiagController(HostIdentityService identityService, FsdiagService fsdiagService, CurrentEventLoop currentEventLoop) {
        this.identityService = identityService;
        this.fsdiagService = fsdiagService;
        this.currentEventLoop = currentEventLoop;
    }

    @PostMapping(path = "/fsms/fsmsh.dll", params = {"FSMSCommand=UploadPackage", "Type=" + PackageTypes.FSDIAG_TYPE}, produces = "text/plain")
    @MaxRequestBodySize("${maxUploadedPackageSize:268435456}")  // 256Mb
    public Mono<String> upload(@RequestBody Publisher<DataBuffer> content, @RequestParam Map<String, String> params) {
        // Captured before the service call, so the response can be continued on the event loop
        // that received the request.
        Scheduler requestEventLoop = currentEventLoop.getScheduler();
        // The host lookup runs while the pipeline is being built, so a HostIdentityException from
        // it is raised before any body is stored.
        return fsdiagService.storeFsdiag(identityService.findImportedHost(HostInterfaceUtils.getHostIdentities(params)), content)
            .publishOn(requestEventLoop)
            .then(Mono.just("fsdiag.tar.gz"));
    }
}
