/*
 * Streams an installation package by operation id from InstallationOperationProxyCacheService and
 * counts the bytes sent. The cache yields the package file, and a DownloadLimitGuard permit step
 * sees that file together with the subscriber context. The file is then read in buffers on the
 * scheduler taken when the handler was called.
 */
package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.fspms.hostinterface.DownloadLimitGuard
import com.telteno.fspms.proxy.installation.InstallationOperationProxyCacheService
import com.telteno.fspms.service.cache.CacheFile
import com.telteno.fspms.service.counter.Counter
import com.telteno.fspms.service.counter.CounterRepository
import com.telteno.fspms.service.installation.JarDownloadScheduledException
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import com.telteno.fspms.utils.reactive.FileRead

import org.springframework.core.io.buffer.DataBuffer

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

abstract class InstallationOperationProxy(private val installationOperationProxyCache: InstallationOperationProxyCacheService,
                                          private val counterRepository: CounterRepository,
                                          private val currentEventLoop: CurrentEventLoop
) {

    protected fun getInstallationPackage(operationId: Long): Flux<DataBuffer> {

        // Reference current event loop
        val requestEventLoop = currentEventLoop.scheduler

        return Mono.just(operationId)
            .flatMap { installationOperationProxyCache.cache(it, null) }
            .switchIfEmpty(Mono.error(JarDownloadScheduledException))
            .zipWith(Mono.subscriberContext(), DownloadLimitGuard.acquireDownloadPermit())
            .flatMapMany { cacheFile: CacheFile -> FileRead.readFile(cacheFile.file.toPath(), requestEventLoop) }
            .doOnNext { counterRepository.incrementCounter(Counter.INSTALLATION_PACKAGE_BYTES_SERVED_TO_CLIENTS, it.readableByteCount().toLong()) }
    }

    protected fun getExists(operationId: Long): Mono<Void> {
        // Reference current event loop
        val scheduler = currentEventLoop.scheduler

        // The existence result is signalled on the captured scheduler.
        return installationOperationProxyCache.exists(operationId).publishOn(scheduler)
    }
}
