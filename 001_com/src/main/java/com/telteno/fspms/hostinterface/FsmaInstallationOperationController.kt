/*
 * Serves policy-based installation packages to hosts on the fsmsh.dll command path and on an older
 * distrib path. A GET parses the operation id from FileName, looks the package up in the
 * installation cache, joins it with DownloadLimitGuard's permit combinator and streams the file. A
 * HEAD only asks the installation service whether that operation exists. Each handler captures the
 * current event-loop scheduler before it builds its chain, so later stages can be moved back onto
 * it.
 */
package com.telteno.fspms.hostinterface

import com.telteno.fspms.service.installation.InstallationOperationCacheService
import com.telteno.fspms.service.installation.InstallationPackageUtils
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
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class FsmaInstallationOperationController(
    private val cache: InstallationOperationCacheService,
    private val service: PolicyBasedInstallationsImpl,
    private val currentEventLoop: CurrentEventLoop
) {

    @GetMapping(
        path = ["/fsms/fsmsh.dll"],
        params = ["FSMSCommand=GetPackage", "Type=${PackageTypes.POLICY_BASED_INSTALLATION_TYPE}"],
        produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE]
    )
    fun installationPackageForOperation(@RequestParam(value = "FileName") fileName: String): Flux<DataBuffer> {
        // supposed to be NettyEventLoop it belongs to
        val requestEventLoop = currentEventLoop.scheduler
        // fromSupplier defers parsing until subscription, so a parse exception becomes an error
        // signal instead of being thrown from the handler. An empty cache result becomes
        // JarDownloadScheduledException. The zip combinator gets the cached entry and the
        // subscriber context, and the file of its result is read on the captured loop.
        return Mono.fromSupplier { InstallationPackageUtils.parseOperationId(fileName) }
            .flatMap { cache.cache(it, null) }
            .switchIfEmpty(Mono.error(JarDownloadScheduledException))
            .zipWith(
                Mono.subscriberContext(),
                DownloadLimitGuard.acquireDownloadPermit()
            )
            .flatMapMany { file -> FileRead.readFile(file.file.toPath(), requestEventLoop) }
    }

    /**
     * HEAD variant that matches the same path and params as the GET handler but returns no body.
     */
    @RequestMapping(
        path = ["/fsms/fsmsh.dll"],
        method = [RequestMethod.HEAD],
        params = ["FSMSCommand=GetPackage", "Type=${PackageTypes.POLICY_BASED_INSTALLATION_TYPE}"],
        produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE]
    )
    fun operationExists(
        @RequestParam(value = "FileName") fileName: String
    ): Mono<Void> {
        // supposed to be NettyEventLoop it belongs to
        val requestEventLoop = currentEventLoop.scheduler
        // Uses the same deferred parsing, and publishOn hands the completion or error back to the
        // captured request loop.
        return Mono.fromSupplier { InstallationPackageUtils.parseOperationId(fileName) }
            .flatMap { service.checkOperationExists(it) }
            .publishOn(requestEventLoop)
    }

    // legacy path serving the same package
    @GetMapping(path = ["/commdir/install/distrib/{fileName}"], produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun oldOperationPackage(@PathVariable fileName: String): Flux<DataBuffer> =
        installationPackageForOperation(fileName)
}
