/*
 * Builds alert and status JSON messages and posts them to a host interface through WebClient
 * extension functions, each returning the exchange as a Mono<ClientResponse>. The Bearer variants
 * build the URI from a base URL and set an Authorization header. The API-key variants derive a URI
 * from the service token and pass a copy of the token carrying that URL. In every variant the
 * request body is a Mono that writes JSON into a newly allocated DataBuffer only when the body is
 * subscribed. The API-key variants also log the sent content on success and send connection
 * failures to the shared failure handler.
 */
package com.telteno.fspms.hostinterface.extensions

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.field
import com.telteno.common.json.util.JsonUtils
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import com.telteno.fspms.utils.HttpServiceToken
import com.telteno.fspms.utils.reactive.NettyNcsaRequestLog
import com.telteno.fspms.utils.reactive.failedToConnect
import com.telteno.fspms.utils.reactive.handleConnectFailure

import java.io.StringWriter
import java.net.URI

import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.MediaType
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClient

import reactor.core.publisher.Mono

fun WebClient.uploadAlertByBearer(
    hostIdentity: String,
    hostInterfaceUrl: String,
    alertGenerator: (JsonGenerator) -> Unit
): Mono<ClientResponse> {
    // Nothing is sent until the returned Mono is subscribed, and alertGenerator runs only when the
    // request body is subscribed, not when this function is called.
    return post()
        .uri("$hostInterfaceUrl/dis/v1/tenant/478444/topic/alert/contentformat/psb-alert-message-v1")
        .header("Authorization", "Bearer $hostIdentity")
        .contentType(MediaType.APPLICATION_JSON)
        .body(
            Mono.create { sink ->
                val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
                val json = buffer.asOutputStream().let { outputStream ->
                    JsonUtils.jsonFactory().createGenerator(outputStream)
                }
                // The caller's generator must write one complete JSON document. The flush that
                // follows pushes the generator's buffered output into the DataBuffer before it is
                // emitted; without it the body could be incomplete.
                alertGenerator.invoke(json)
                json.flush()
                sink.success(buffer)
            },
            object : ParameterizedTypeReference<DataBuffer>() {}
        )
        .exchange()
}

fun WebClient.uploadAlertByApiKey(
    serviceToken: HttpServiceToken,
    alertGenerator: (JsonGenerator) -> Unit
): Mono<ClientResponse> {
    // Appends the alert topic path to the token's base URL, and the same uri also supplies the
    // path written to the request log below.
    val uri = URI("${serviceToken.url}/tenant/478444/topic/alert/contentformat/psb-alert-message-v1")
    return post()
        .serviceToken(
            serviceToken.copy(
                url = uri
            )
        )
        .body(
            Mono.create { sink ->
                val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
                val json = buffer.asOutputStream().let { outputStream ->
                    JsonUtils.jsonFactory().createGenerator(outputStream)
                }
                alertGenerator.invoke(json)
                json.flush()
                sink.success(buffer)
            },
            object : ParameterizedTypeReference<DataBuffer>() {}
        )
        .exchange()
        .doOnSuccess {
            // The alert is generated again to log the content that was sent
            val path = uri.path
            // Because the logged text comes from a second call, not from the bytes sent,
            // alertGenerator must produce the same output each time it is invoked.
            val stringWriter = StringWriter()
            val json = JsonUtils.jsonFactory().createGenerator(stringWriter)
            alertGenerator.invoke(json)
            json.flush()
            NettyNcsaRequestLog.logContent(path, "F-Secure Elements Connector", stringWriter.toString())
        }
        .doOnError(::failedToConnect, ::handleConnectFailure)
}

fun WebClient.uploadStatusByBearer(
    hostIdentity: String,
    hostInterfaceUrl: String,
    status: Map<String, Any>
): Mono<ClientResponse> {
    return post()
        .uri("$hostInterfaceUrl/dis/v1/tenant/478444/topic/status/contentformat/psb-status-message-v1")
        .contentType(MediaType.APPLICATION_JSON)
        .header("Authorization", "Bearer $hostIdentity")
        .body(
            Mono.create { sink ->
                val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
                val json = buffer.asOutputStream().let { outputStream ->
                    JsonUtils.jsonFactory().createGenerator(outputStream)
                }
                // Each map entry becomes one top-level field of a single JSON object, so an empty
                // map yields an empty object.
                json.writeStartObject()
                status.forEach { (k, v) ->
                    json.field(k, v)
                }
                json.writeEndObject()
                json.flush()
                sink.success(buffer)
            },
            object : ParameterizedTypeReference<DataBuffer>() {}
        )
        .exchange()
}

fun WebClient.uploadStatusByApiKey(
    serviceToken: HttpServiceToken,
    status: Map<String, Any>
): Mono<ClientResponse> {
    // Appends the status topic path to the token's base URL, and this uri is reused as the logged
    // path.
    val uri = URI("${serviceToken.url}/topic/status/contentformat/psb-connector-status-message-v1")
    return post()
        .serviceToken(
            serviceToken.copy(
                url = uri
            )
        )
        .body(
            Mono.create { sink ->
                val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
                val json = buffer.asOutputStream().let { outputStream ->
                    JsonUtils.jsonFactory().createGenerator(outputStream)
                }
                json.writeStartObject()
                status.forEach { (k, v) ->
                    json.field(k, v)
                }
                json.writeEndObject()
                json.flush()
                sink.success(buffer)
            },
            object : ParameterizedTypeReference<DataBuffer>() {}
        )
        .exchange()
        .doOnSuccess {
            // The logged content is the status map serialized again by JsonUtils.toJson,
            // separately from the buffer that was sent.
            NettyNcsaRequestLog.logContent(
                uri.path,
                "F-Secure Elements Connector",
                JsonUtils.toJson(status)
            )
        }
        .doOnError(::failedToConnect, ::handleConnectFailure)
}
