package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.common.http.UserAgent
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.proxy.controllers.HostInterfaceProxyAdapter

import java.net.URI

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class PushNotificationProxyController(webClientFactory: WebClientFactory,
                                      proxyUserAgent: UserAgent,
                                      upstreamServer: URI
) :
    HostInterfaceProxyAdapter(webClientFactory, proxyUserAgent, upstreamServer) {

    /**
     * The ** pattern matches any number of path segments, so every GET below /api lands here
     * unless another mapping is more specific.
     */
    @GetMapping(path = ["/api/**"])
    fun pushGet(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyGetRequest(request)
    }

    /**
     * POST requests get the streamed response body, unlike the bodyless variant used for some DIS
     * paths.
     */
    @PostMapping(path = ["/api/**"])
    fun pushPost(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPostRequest(request)
    }
}
