package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.common.http.UserAgent
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.proxy.controllers.HostInterfaceProxyAdapter

import java.net.URI

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PatchMapping
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class CosmosProxyController(webClientFactory: WebClientFactory,
                            proxyUserAgent: UserAgent,
                            upstreamServer: URI
) :
    HostInterfaceProxyAdapter(webClientFactory, proxyUserAgent, upstreamServer) {

    /**
     * The ** pattern spans any number of segments, so every GET at any depth below /cosmos lands
     * here.
     */
    @GetMapping(path = ["/cosmos/**"])
    fun cosmosGet(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyGetRequest(request)
    }

    /**
     * PATCH goes to its own adapter method, proxyPatchRequest, which no other controller in these
     * files calls.
     */
    @PatchMapping(path = ["/cosmos/**"])
    fun cosmosPatch(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPatchRequest(request)
    }
}
