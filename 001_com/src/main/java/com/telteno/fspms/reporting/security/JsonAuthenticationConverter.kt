/*
 * Turns a login request body into an authentication token. The body text is Base64-decoded, read
 * as UTF-16LE, parsed as JSON username/password data and wrapped in an unauthenticated
 * username/password token. The security configuration plugs it into the login filters, and it also
 * works as a plain Function.
 */
package com.telteno.fspms.reporting.security

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.util.fromBase64
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono
import java.util.function.Function

class JsonAuthenticationConverter : ServerAuthenticationConverter, Function<ServerWebExchange, Mono<Authentication>> {

    override fun convert(exchange: ServerWebExchange): Mono<Authentication> {

        return exchange.request
            .body
            .map { DataBufferUtils.dataBufferToString(it) }
            .toMono()
            .handle<JsonFormData> { s, synchronousSink ->
                s.fromBase64().toString(charset = Charsets.UTF_16LE)
                    .let { JsonUtils.fromJson(it, JsonFormData::class.java) }
                    ?.also { synchronousSink.next(it) }
            }
            .map<Authentication> { UsernamePasswordAuthenticationToken(it.username, it.password) }
    }

    override fun apply(exchange: ServerWebExchange): Mono<Authentication> = convert(exchange)
}
