/*
 * Serves installation packages by operation id taken from the URL path. GET streams the package
 * bytes and HEAD reports whether the operation exists, both by delegating to
 * InstallationOperationProxy with the path variable unchanged.
 */
package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.fspms.proxy.installation.InstallationOperationProxyCacheService
import com.telteno.fspms.service.counter.CounterRepository
import com.telteno.fspms.utils.reactive.CurrentEventLoop

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class InstallationOperationProxyController(installationOperationProxyCache: InstallationOperationProxyCacheService,
                                           counterRepository: CounterRepository,
                                           currentEventLoop: CurrentEventLoop
) :
    InstallationOperationProxy(installationOperationProxyCache, counterRepository, currentEventLoop) {

    /**
     * Spring converts the operationId segment to a Long before the call. A segment that is not a
     * number fails conversion, and the handler is then not invoked.
     */
    @GetMapping(path = ["/installation/operation/{operationId}"], produces = ["application/octet-stream"])
    fun installationPackageForOperation(@PathVariable operationId: Long) : Flux<DataBuffer> {
        return getInstallationPackage(operationId)
    }

    /**
     * HEAD on the same path returns only the cache existence result, with no body.
     */
    @RequestMapping(path = ["/installation/operation/{operationId}"], method = [RequestMethod.HEAD])
    fun operationExists(@PathVariable operationId: Long) : Mono<Void> {
        return getExists(operationId)
    }
}
