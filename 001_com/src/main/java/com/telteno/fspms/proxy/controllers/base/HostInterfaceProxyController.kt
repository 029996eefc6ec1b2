/*
 * Exposes host-interface, SCEP and package-upload endpoints, and passes each request unchanged to
 * the proxy methods inherited from HostInterfaceProxyAdapter, which is built with the upstream
 * server URI. Only SCEP POST does work of its own: after a 200 response it reloads the trusted
 * certificates through TrustedCertificatesService before handing the response back.
 */
package com.telteno.fspms.proxy.controllers.base

import com.telteno.common.http.UserAgent
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.https.TrustedCertificatesService
import com.telteno.fspms.proxy.controllers.HostInterfaceProxyAdapter

import java.net.URI

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

@RestController
class HostInterfaceProxyController(webClientFactory: WebClientFactory,
                                   proxyUserAgent: UserAgent,
                                   upstreamServer: URI,
                                   private val trustedCertificatesService: TrustedCertificatesService
) :
    HostInterfaceProxyAdapter(webClientFactory, proxyUserAgent, upstreamServer) {

    /**
     * This is the catch-all GET for the host-interface path. Package downloads whose FSMSCommand
     * and Type parameters match FsmaInstallationOperationProxyController go there instead, because
     * that mapping is more specific.
     */
    @GetMapping(path = ["/fsms/fsmsh.dll"])
    fun hostInterfaceGet(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyGetRequest(request)
    }

    @PostMapping(path = ["/fsms/fsmsh.dll"])
    fun hostInterfacePost(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPostRequest(request)
    }

    @GetMapping(path = ["/scep"])
    fun scepGet(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyGetRequest(request)
    }

    @PostMapping(path = ["/scep"])
    fun scepPost(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        // The proxied response is rewrapped in a Mono so that a reload step can be attached for
        // status 200 only. Any other status, including other 2xx codes, passes through untouched.
        return proxyPostRequest(request).flatMap { entity ->
            var entityPublisher = Mono.just(entity)
            if(entity.statusCode == HttpStatus.OK) {
                // A successful enrollment may change the trusted certificates
                entityPublisher = entityPublisher
                        .doOnNext { trustedCertificatesService.reloadTrustedCertificates() }
                        .subscribeOn(Schedulers.elastic())

            }
            // Because of subscribeOn, the reload runs on an elastic worker before the entity is
            // emitted downstream, so the client gets the response only after reloading finishes.
            entityPublisher
        }
    }

    @PostMapping(path = ["/upload/package/**"])
    fun packageUploadPost(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPostRequest(request)
    }

    /**
     * PUT uploads use the adapter's separate proxyPutRequest, while POST uploads to the same paths
     * use proxyPostRequest.
     */
    @PutMapping(path = ["/upload/package/**"])
    fun packageUploadPut(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPutRequest(request)
    }
}
