/*
 * Wraps an exchange so that reading the request body goes through DataBufferUtils.limit with
 * maxSize and a TooBigUploadException supplier, while everything else delegates to the original
 * exchange.
 */
package com.telteno.fspms.utils.reactive

import com.telteno.commons.java.spring.reactive.DataBufferUtils
import com.telteno.fspms.hostinterface.exceptions.TooBigUploadException
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.server.reactive.ServerHttpRequest
import org.springframework.http.server.reactive.ServerHttpRequestDecorator
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.ServerWebExchangeDecorator
import reactor.core.publisher.Flux

class LimitedRequestBodyExchange(
    private val maxSize: Long, delegate: ServerWebExchange
) : ServerWebExchangeDecorator(delegate) {

    /**
     * A new decorator wraps the delegate request on each call; only getBody is overridden, so
     * headers and other request data come straight from the delegate.
     */
    override fun getRequest(): ServerHttpRequest = super.getRequest().let { request ->
        object : ServerHttpRequestDecorator(request) {
            override fun getBody(): Flux<DataBuffer> =
                DataBufferUtils.limit(super.getBody(), maxSize, TooBigUploadException.tooBigUploadExceptionSupplier())
        }
    }
}
