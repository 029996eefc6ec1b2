package com.telteno.fspms.connector.cosmos

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.fspms.hostinterface.extensions.serviceToken
import com.telteno.fspms.utils.HttpServiceToken
import java.net.URI
import org.springframework.http.HttpHeaders.AUTHORIZATION
import org.springframework.http.MediaType.APPLICATION_JSON
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono

/**
 * Requests from the doorman the key and URL of one API, e.g. apiName "cosmos" and apiType
 * "client_api" give the token "cosmos.client_api". The host identity is the client's Basic auth
 * token; without one the request is anonymous. A null region is left out of the request. Error
 * statuses fail the Mono with a WebClientResponseException.
 */
internal fun WebClient.requestApiKeyAndUrl(
    doormanAddress: String,
    hostIdentity: String?,
    apiName: String,
    apiType: String,
    apiVersion: Int,
    region: String?
): Mono<HttpServiceToken> {
    val request = mapOf(
        "auth_type" to if (hostIdentity != null) "basic" else "none",
        "region" to region,
        "request_apis" to mapOf(apiName to mapOf("version" to apiVersion))
    ).filterValues { it != null }
    return post()
        .uri(URI.create("https://$doormanAddress/doorman/v1/tokens"))
        .headers { headers -> hostIdentity?.let { headers.set(AUTHORIZATION, "Basic $it") } }
        .contentType(APPLICATION_JSON)
        .accept(APPLICATION_JSON)
        .bodyValue(request.toJson())
        .retrieve()
        .bodyToMono(String::class.java)
        .map { JsonUtils.readJsonNode(it).path("allowed_apis").path(apiName).path(apiType).toServiceToken("$apiName.$apiType") }
}

/**
 * Registers this connector with the subscription key code through the doorman's registration API;
 * the answer holds the client credentials and the region the client belongs to.
 */
internal fun registerClient(webClient: WebClient, doormanAddress: String, keyCode: String): Mono<PsbClientCredentials> =
    webClient.requestApiKeyAndUrl(doormanAddress, null, "cpa", "registration", 1, null)
        .flatMap { token ->
            webClient.post()
                .serviceToken(token)
                .contentType(APPLICATION_JSON)
                .accept(APPLICATION_JSON)
                .bodyValue(mapOf("subscription_key" to keyCode).toJson())
                .retrieve()
                .bodyToMono(String::class.java)
        }
        .map {
            val response = JsonUtils.readJsonNode(it)
            val credentials = response.required("credentials")
            PsbClientCredentials(
                credentials.required("client_uuid").asText(),
                credentials.required("client_password").asText(),
                response.required("region").asText()
            )
        }

/**
 * A token without service_url or ttl throws, which fails the request.
 */
private fun JsonNode.toServiceToken(name: String) = HttpServiceToken(
    name,
    URI.create(required("service_url").asText()),
    path("headers").fields().asSequence().associate { it.key to it.value.asText() },
    path("params").fields().asSequence().associate { it.key to it.value.asText() },
    required("ttl").asLong()
)
