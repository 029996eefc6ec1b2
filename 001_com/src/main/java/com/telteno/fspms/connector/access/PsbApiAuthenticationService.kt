/*
 * Logs in to the API described by a PsbApiConfiguration and turns the JSON reply into a
 * PsbAccountToken. The user name and password go as form data and the API key as a header. Non-OK
 * replies become WebClient exceptions, and connection failures get their own handling. Any error
 * is logged with the configuration description and then passed on.
 */
package com.telteno.fspms.connector.access

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.utils.reactive.failedToConnect
import com.telteno.fspms.utils.reactive.handleConnectFailure
import com.telteno.fspms.utils.reactive.mapNotOkResponseToWebClientException
import com.telteno.fspms.utils.reactive.responseBodyIfAny
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.BodyInserters
import reactor.core.publisher.Mono

@Service
class PsbApiAuthenticationService(val webClientFactory: WebClientFactory) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Nothing is sent until the returned Mono is subscribed. The reply must hold token,
     * user.accountUuid and user.accountType. A missing field, or a type such as "agent" that
     * valueOf rejects, throws inside flatMap and reaches onErrorResume.
     */
    fun login(apiConfiguration: PsbApiConfiguration): Mono<PsbAccountToken> {
        return webClientFactory.fsCloudClient().post()
            .uri("${apiConfiguration.apiUrl}/authentication/login")
            .headers { httpHeaders -> httpHeaders.set("X-API-Key", apiConfiguration.apiKey) }
            .body(
                BodyInserters.fromFormData("username", apiConfiguration.userName)
                    .with("password", apiConfiguration.password)
            )
            .retrieve().mapNotOkResponseToWebClientException()
            .bodyToMono(JsonNode::class.java)
            .doOnError(::failedToConnect, ::handleConnectFailure)
            .flatMap { responseNode ->
                Mono.just(
                    PsbAccountToken(
                        responseNode["user"]["accountUuid"].textValue(),
                        responseNode["token"].textValue(),
                        PsbAccountType.valueOf(responseNode["user"]["accountType"].textValue().uppercase(Locale.ROOT))
                    )
                )
            }
            .onErrorResume { exception ->
                val message = "Failed to login, check API configuration, ${apiConfiguration.description}${exception.responseBodyIfAny()}"
                logger.error(message, exception)
                // The original error is emitted again after logging, so callers still see the
                // failure.
                Mono.error<PsbAccountToken>(exception)
            }
    }
}
