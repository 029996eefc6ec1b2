/*
 * Fetches a settings schema over WebClient, either with a bearer identity or with a service token.
 * A known ETag makes the GET conditional. A 304 becomes an empty Mono and other non-OK statuses
 * become errors. A successful reply is wrapped with its ETag. The helper functions below navigate
 * the JSON by dotted ids, preferring the configured value and falling back to the effective
 * schema's default.
 */
package com.telteno.fspms.hostinterface.extensions

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.fspms.utils.HttpServiceToken
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog
import com.telteno.fspms.utils.reactive.mapNotModifiedToEmpty
import com.telteno.fspms.utils.reactive.mapNotOkResponseToWebClientException
import java.net.URI
import org.springframework.http.ResponseEntity
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Mono

/**
 * A 200 reply without an ETag fails with IllegalArgumentException, and a missing body fails the
 * not-null assertion.
 */
private fun ResponseEntity<JsonNode>.versionedCosmosSchema(): VersionedCosmosSchema =
    VersionedCosmosSchema(
        headers.eTag ?: throw IllegalArgumentException("Missing ETag header"),
        body!!
    )

fun WebClient.getCosmosSchemaByBearer(
    hostIdentity: String,
    hostInterfaceUrl: String,
    etag: String? = null
): Mono<VersionedCosmosSchema> {
    return get()
        .uri("$hostInterfaceUrl/cosmos/client-api/v3/clients/me/products/bs/settings")
        .header("Authorization", "Bearer $hostIdentity")
        .let {
            // If-None-Match is sent only when a previous ETag was supplied.
            etag?.let { tag -> it.ifNoneMatch(tag) } ?: it
        }
        .retrieve()
        .mapNotOkResponseToWebClientException()
        .toEntity(JsonNode::class.java)
        .mapNotModifiedToEmpty()
        .map(ResponseEntity<JsonNode>::versionedCosmosSchema)

}

fun WebClient.getCosmosSchemaByApiKey(
    serviceToken: HttpServiceToken,
    etag: String? = null
): Mono<VersionedCosmosSchema> {
    // The settings path is appended to the token's base URL, and the copied token carries this
    // full URI into serviceToken.
    val uri = URI("${serviceToken.url}/client-api/v3/clients/me/products/any/settings")
    // The cast matches the receiver type declared by the serviceToken extension.
    return (get() as WebClient.RequestHeadersUriSpec<WebClient.RequestBodySpec>)
        .serviceToken(serviceToken.copy(url = uri))
        .let {
            etag?.let { tag -> it.ifNoneMatch(tag) } ?: it
        }
        .retrieve()
        .mapNotOkResponseToWebClientException()
        .toEntity(JsonNode::class.java)
        .mapNotModifiedToEmpty()
        .map(ResponseEntity<JsonNode>::versionedCosmosSchema)
        .doOnSuccess {
            // After a 304 the Mono is empty, so doOnSuccess gets null and nothing is logged.
            if (it != null) {
                NettyNcsaRequestLog.logContent(uri.path, "F-Secure Elements Connector", it.schema.toPrettyString())
            }
        }
}

internal fun WebClient.RequestHeadersUriSpec<WebClient.RequestBodySpec>.serviceToken(serviceToken: HttpServiceToken): WebClient.RequestBodySpec {
    // The token's query parameters are added to its URL, and its headers are added to the request.
    return uri(serviceToken.url.toString()) { uriBuilder ->
        serviceToken.params.forEach { name, value -> uriBuilder.queryParam(name, value) }
        uriBuilder.build()
    }.headers { headers ->
        serviceToken.headers.forEach { k, v -> headers.add(k, v) }
    }
}

internal fun JsonNode.cosmosValueString(oid: String): String = cosmosValue(oid).textValue()

/**
 * For oid "a.b" this tries "/data/values/a/b" first; if that node is missing, it reads
 * "/data/eff_schema/a/properties/b/default".
 */
internal fun JsonNode.cosmosValue(oid: String): JsonNode =
    at(oid.toValuesPath()).takeIf { !it.isMissingNode } ?: at("${oid.toCosmosPath()}/default")

internal fun JsonNode.cosmosNode(oid: String): JsonNode = at(oid.toCosmosPath())

internal fun JsonNode.valuesNode(oid: String): JsonNode = at(oid.toValuesPath())

internal fun String.toCosmosPath(): String = "/data/eff_schema/${replace(".", "/properties/")}"

internal fun String.toValuesPath(): String = "/data/values/${replace(".", "/")}"
