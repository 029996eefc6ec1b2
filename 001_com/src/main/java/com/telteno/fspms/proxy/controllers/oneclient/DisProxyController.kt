/*
 * Routes POST requests under /dis to HostInterfaceProxyAdapter. Tenant status and alert messages
 * use proxyPostRequestWithNoResponseBody, whose entity carries a Mono<String> instead of a
 * streamed byte body. Any other /dis path falls back to proxyPostRequest.
 */
package com.telteno.fspms.proxy.controllers.oneclient

import com.telteno.common.http.UserAgent
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.proxy.controllers.HostInterfaceProxyAdapter

import java.net.URI

import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.ResponseEntity
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RestController

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
class DisProxyController(webClientFactory: WebClientFactory,
                         proxyUserAgent: UserAgent,
                         upstreamServer: URI
) :
    HostInterfaceProxyAdapter(webClientFactory, proxyUserAgent, upstreamServer) {

    /**
     * The path must hold some tenantId segment to match, and the full request is handed to the
     * adapter as is.
     */
    @PostMapping(path = ["/dis/v1/tenant/{tenantId}/topic/status/contentformat/psb-status-message-v1"])
    fun disStatus(request: ServerHttpRequest?) : Mono<ResponseEntity<Mono<String>>> {
        return proxyPostRequestWithNoResponseBody(request)
    }

    @PostMapping(path = ["/dis/v1/tenant/{tenantId}/topic/alert/contentformat/psb-alert-message-v1"])
    fun disAlerts(request: ServerHttpRequest?) : Mono<ResponseEntity<Mono<String>>> {
        return proxyPostRequestWithNoResponseBody(request)
    }

    /**
     * Spring ranks the two literal topic paths above this ** pattern, so status and alert posts
     * never reach this handler, while every other POST under /dis does.
     */
    @PostMapping(path = ["/dis/**"])
    fun disPost(request: ServerHttpRequest?) : Mono<ResponseEntity<Flux<DataBuffer>>> {
        return proxyPostRequest(request)
    }
}
