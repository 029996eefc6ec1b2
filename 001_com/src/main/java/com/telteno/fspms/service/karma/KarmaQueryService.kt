/*
 * Fetches text values from a remote service that is located through service discovery.
 * getServiceToken either returns the cached karmaServiceToken or discovers it: it reads client
 * credentials from CpaRegistrationService, asks for services of kind "karma", keeps the one whose
 * name equals karmaService, and stores it. query resolves that token and then sends a GET to the
 * token's URL with namespace and key appended to the path. The token's params and headers are
 * added to the request.
 */
package com.telteno.fspms.service.karma

import com.telteno.common.guts2.download.ConnectedModeCondition
import com.telteno.fspms.utils.HttpServiceToken
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.core.ParameterizedTypeReference
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.ofType
import reactor.kotlin.core.publisher.switchIfEmpty

/**
 * This service is responsible for querying any data from Karma service
 */
@Conditional(ConnectedModeCondition::class)
class KarmaQueryService(val webClient: WebClient,
                        val karmaService: String,
                        val cpaRegistrationService: CpaRegistrationService) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Holds the discovered token. It stays null until the first successful discovery. While it is
     * set, getServiceToken skips discovery, so assigning null forces the next call to discover
     * again.
     */
    var karmaServiceToken: HttpServiceToken? = null

    /**
     * Mono.fromSupplier completes empty when the supplier returns null, and that is what triggers
     * the discovery branch in switchIfEmpty. single() fails the Mono when no discovered service
     * matches karmaService or when more than one does. ofType() narrows the result to
     * HttpServiceToken.
     */
    fun getServiceToken(): Mono<HttpServiceToken> =
        Mono.fromSupplier {
            karmaServiceToken
        }.switchIfEmpty {
            Mono.fromSupplier {
                // If clientCredentials is null, this Mono completes empty, discovery never runs,
                // and single() signals NoSuchElementException.
                cpaRegistrationService.clientCredentials
            }.flatMapMany { ccr ->
                cpaRegistrationService.discoverServices(ccr!!, "karma")
            }
                    .filter { token -> token.name == karmaService }
                    .map { token ->
                        karmaServiceToken = token
                        "Headers: ${token.headers.entries.joinToString {
                            "${"\n\t\t"}${it.key}"
                        }}".let {
                            // Header names are logged without their values, one per line, each
                            // indented by two tabs.
                            logger.info("Karma service: ${token.name}\n\tURL: ${token.url} \n\t$it")
                        }
                        // The token is cached inside map, before single() has checked how many
                        // services matched.
                        token
                    }
                    .single()
        }.ofType()


    /**
     * Sends one GET per call and emits the response body as a String. The destructured key inside
     * params.forEach is scoped to that lambda, so the path below uses the method's key parameter.
     * Example: url path "/api", namespace "cfg", key "k1" gives the path "/api/cfg/k1".
     */
    fun query(namespace: String, key: String): Mono<String> =
            getServiceToken()
                    .flatMap { token ->
                        webClient
                                .get()
                                .uri { uriBuilder ->
                                    token.params.forEach { (key, value) ->
                                        uriBuilder.queryParam(key, value)
                                    }
                                    // Only scheme, host, port and path are taken from token.url, so
                                    // its query string is not carried over.
                                    uriBuilder.scheme(token.url.scheme)
                                            .host(token.url.host)
                                            .port(token.url.port)
                                            .path("${token.url.path}/$namespace/$key")
                                            .build()
                                }
                                .headers { headers ->
                                    token.headers.forEach {
                                        // Setting the header by name replaces any value already
                                        // present for that name.
                                        headers[it.key] = it.value
                                    }
                                }
                                .retrieve()
                                .bodyToMono(object : ParameterizedTypeReference<String>() {})
                    }
}
