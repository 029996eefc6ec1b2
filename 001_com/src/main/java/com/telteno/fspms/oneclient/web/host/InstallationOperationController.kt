/*
 * Streams cached installation packages by operation id and answers HEAD requests about whether an
 * operation exists. The GET path looks the id up in the cache and fails with
 * JarDownloadScheduledException when nothing is emitted. It then takes a download permit through
 * DownloadLimitGuard and reads the file on the scheduler captured from the current event loop. The
 * HEAD path delegates the existence check and publishes its result on that same scheduler.
 */
package com.telteno.fspms.oneclient.web.host

import com.telteno.fspms.hostinterface.DownloadLimitGuard
import com.telteno.fspms.service.installation.InstallationOperationCacheService
import com.telteno.fspms.service.installation.JarDownloadScheduledException
import com.telteno.fspms.service.installation.PolicyBasedInstallationsImpl
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import com.telteno.fspms.utils.reactive.FileRead
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
internal class InstallationOperationController(
    private val cache: InstallationOperationCacheService,
    private val policyBasedInstallations: PolicyBasedInstallationsImpl,
    private val currentEventLoop: CurrentEventLoop
) : OneClientControllerExceptionHandler() {

    @GetMapping(path = ["/installation/operation/{operationId}"], produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun installationPackageForOperation(@PathVariable(name = "operationId") operationId: Long): Flux<DataBuffer> {
        // The scheduler is read when the method is called, before subscription, so the later file
        // read runs on the loop that was current at that point.
        val requestEventLoop = currentEventLoop.scheduler
        return Mono.just(operationId)
            .flatMap { cache.cache(it, null) }
            .switchIfEmpty(Mono.error(JarDownloadScheduledException))
            .zipWith(Mono.subscriberContext(), DownloadLimitGuard.acquireDownloadPermit())
            .flatMapMany { FileRead.readFile(it.file.toPath(), requestEventLoop) }
    }

    @RequestMapping(path = ["/installation/operation/{operationId}"], method = [RequestMethod.HEAD], produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun operationExists(@PathVariable(name = "operationId") operationId: Long): Mono<Void> {
        val requestEventLoop = currentEventLoop.scheduler
        return Mono.just(operationId)
            .flatMap { policyBasedInstallations.checkOperationExists(it) }
            .publishOn(requestEventLoop)
    }
}
