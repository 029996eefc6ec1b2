/*
 * Declares the calls that the management actions make upstream, and serialises a ServerAlert to
 * JSON.
 */
package com.telteno.fspms.proxy.management

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.http.ProxySetting
import com.telteno.common.json.util.field
import com.telteno.fspms.alert.server.ServerAlert
import com.telteno.fspms.hostinterface.extensions.VersionedCosmosSchema
import org.springframework.web.reactive.function.client.ClientResponse
import reactor.core.publisher.Mono

interface ProxyWebClient {
    val hostIdentity: HostIdentity<*>
    fun getCosmosSchema(etag: String?): Mono<VersionedCosmosSchema>
    fun uploadStatus(status: Map<String, Any>): Mono<ClientResponse>
    fun sendAlertNow(alert: ServerAlert): Mono<ClientResponse>
    fun testUpstreamConnection(proxySetting: ProxySetting?): Mono<String>
}

/**
 * Writes {"alertType": oid, "clientDate": time, "alertData": {...}}. The descriptor writes its
 * fields into the alertData object that is already open, so it must neither open nor close an
 * object itself, or the generator's nesting no longer matches.
 */
fun ServerAlert.toJson(jsonGenerator: JsonGenerator) {
    jsonGenerator.writeStartObject()
    jsonGenerator.field("alertType", oid)
    jsonGenerator.field("clientDate", time)
    jsonGenerator.writeFieldName("alertData")
    jsonGenerator.writeStartObject()
    alertDescriptor.writeJson(jsonGenerator)
    jsonGenerator.writeEndObject()
    jsonGenerator.writeEndObject()
}
