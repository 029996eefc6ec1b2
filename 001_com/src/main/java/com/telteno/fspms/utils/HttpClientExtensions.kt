/*
 * Kotlin extensions for Apache HttpClient. Response bodies are read whole as text and then parsed
 * as JSON, request bodies are serialized to JSON, and status checks match only the exact code 200.
 */
package com.telteno.fspms.utils

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.common.security.getBasicAuthenticationHeader
import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

/**
 * Reads the whole content stream as text, and use closes the stream afterwards.
 */
internal fun HttpResponse.readBody(): String = entity.content.bufferedReader().use { it.readText() }

internal fun HttpResponse.readBodyAsJsonNode(): JsonNode {
    val body = readBody()
    return JsonUtils.readJsonNode(body)
}

internal inline fun <reified T : Any> HttpResponse.readBodyAsEntity(): T {
    val body = readBody()
    // The !! turns a null result from fromJson into a NullPointerException.
    return JsonUtils.fromJson(body, T::class.java)!!
}

internal fun RequestBuilder.jsonEntity(entity: Any): RequestBuilder =
        setEntity(StringEntity(entity.toJson(), ContentType.APPLICATION_JSON))

fun RequestBuilder.basicAuthentication(name: String, password: String): RequestBuilder =
        addHeader("Authorization", getBasicAuthenticationHeader(name, password))

/**
 * Only exactly 200 counts as OK, so 201 or 204 do not.
 */
internal fun HttpResponse.isStatusCodeOk(): Boolean = statusLine.statusCode == HttpStatus.SC_OK

internal fun HttpResponse.isNotStatusCodeOk(): Boolean = !isStatusCodeOk()
