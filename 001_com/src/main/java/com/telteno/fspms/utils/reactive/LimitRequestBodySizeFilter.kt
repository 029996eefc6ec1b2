/*
 * Applies a per-endpoint request body size cap. The handler mapping finds the controller method
 * for each request. Only when that method carries MaxRequestBodySize is the exchange wrapped in
 * LimitedRequestBodyExchange with the resolved limit; all other requests continue unchanged.
 */
package com.telteno.fspms.utils.reactive

import org.springframework.stereotype.Component
import org.springframework.web.method.HandlerMethod
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilter
import org.springframework.web.server.WebFilterChain
import reactor.core.publisher.Mono

@Component
class LimitRequestBodySizeFilter(
    private val mapping: RequestMappingHandlerMapping,
    private val maxRequestBodySizeResolver: MaxRequestBodySizeResolver
) : WebFilter {

    /**
     * peek yields the handler only if the lookup has already finished; otherwise it is null and
     * the request passes through without a limit.
     */
    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> =
        mapping.getHandler(exchange).toProcessor().peek().let { handler ->
            if (handler is HandlerMethod) {
                when {
                    handler.hasMethodAnnotation(MaxRequestBodySize::class.java) -> {
                        val maxSize = handler.getMethodAnnotation(MaxRequestBodySize::class.java)?.value
                        chain.filter(LimitedRequestBodyExchange(maxRequestBodySizeResolver(maxSize), exchange))
                    }
                    else -> chain.filter(exchange)
                }
            } else {
                chain.filter(exchange)
            }
        }
}
