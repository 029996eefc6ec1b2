package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.common.http.UserAgent
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.proxy.controllers.HostInterfaceProxyAdapter

import java.net.URI

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class SpiProxyController(webClientFactory: WebClientFactory,
                         proxyUserAgent: UserAgent,
                         upstreamServer: URI
) :
    HostInterfaceProxyAdapter(webClientFactory, proxyUserAgent, upstreamServer) {

    /**
     * Matches /update/spi itself and any deeper path.
     */
    @GetMapping(path = ["/update/spi/**"])
    fun spiGet(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyGetRequest(request)
    }

    /**
     * PUT bodies go through proxyPutRequest, the same adapter method that
     * HostInterfaceProxyController uses for package uploads.
     */
    @PutMapping(path = ["/update/spi/**"])
    fun spiPut(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPutRequest(request)
    }
}
