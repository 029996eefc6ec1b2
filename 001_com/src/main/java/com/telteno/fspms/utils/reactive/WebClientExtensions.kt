/*
 * Helpers for WebClient calls: they turn non-200 responses into WebClientResponseException errors,
 * treat 304 errors as empty results, recognise connection failures and format response bodies for
 * messages.
 */
package com.telteno.fspms.utils.reactive

import com.telteno.fspms.config.WebClientFactory
import java.net.ConnectException
import java.nio.channels.UnresolvedAddressException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.http.HttpStatus
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.WebClientResponseException
import reactor.core.publisher.Mono

val logger: Logger = LoggerFactory.getLogger(WebClientFactory::class.java)

/**
 * Every status but 200, including 204 and 304, becomes an error, which mapNotModifiedToEmpty can
 * later turn back into an empty Mono for 304.
 */
fun WebClient.ResponseSpec.mapNotOkResponseToWebClientException(): WebClient.ResponseSpec =
    onStatus({ it != HttpStatus.OK }, ClientResponse::createException)

fun <T> Mono<T>.mapNotModifiedToEmpty(): Mono<T> =
    onErrorResume<WebClientResponseException>(WebClientResponseException::class.java) {
        when (it.statusCode) {
            HttpStatus.NOT_MODIFIED -> Mono.empty()
            else -> Mono.error(it)
        }
    }

fun failedToConnect(t: Throwable): Boolean = t is ConnectException || t is UnresolvedAddressException

fun handleConnectFailure(ex: Throwable) {
    logger.error("Web client failed to connect", ex)
}

/**
 * Returns a suffix meant to be appended to a log message, or an empty string for any other
 * throwable.
 */
fun Throwable.responseBodyIfAny(): String = when (this) {
    is WebClientResponseException -> ", response body: $responseBodyAsString"
    else -> ""
}
