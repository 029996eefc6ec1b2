/*
 * Queries a remote incident API through the reactive WebClient, sending a bearer token from an
 * OAuth2 token endpoint plus a customer API key with each request. Both fetchIncidents and
 * getIncident first go through getOneIdAccessToken. It returns the token cached in the shared
 * AtomicReference while that token is unexpired. Otherwise it posts the configured credentials to
 * the token endpoint, turns the JSON reply into a token with handleOneIdResponse, and caches it
 * through storeOneIdAccessToken. The list call pages with a limit and an optional cursor, and the
 * single-item call unwraps a "data" envelope. Both configured host strings are always prefixed
 * with https.
 */
package com.telteno.fspms.service.rdr

import com.telteno.common.guts2.download.ConnectedModeCondition
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.config.WebClientFactory
import java.net.URI
import java.time.Clock
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClientResponseException
import org.springframework.web.util.UriBuilder
import reactor.core.publisher.Mono

/**
 * A service to query RDR incidents. It refreshes the necessary access token automatically.
 */
@Conditional(ConnectedModeCondition::class)
@Service
class RdrIncidentQueryService(
    private val webClientFactory: WebClientFactory,
    private val rdrIncidentApiServiceHost: String,
    private val rdrToken: RdrCustomerToken,
    private val oneIdAuthServiceHost: String,
    private val oneIdCredentials: OneIdCredentials,
    private val clock: Clock,
) {
    val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Cached token shared by every request method; it is empty until the first refresh or
     * setOneIdAccessToken, and each refresh replaces it.
     */
    private var oneIdAccessToken = AtomicReference<OneIdAccessToken>()

    /**
     * Run a single query to API for listing incidents
     */
    fun fetchIncidents(paging: PageInfo): Mono<RdrIncidentListResponse> {
        // The token is resolved before the request is built, so a failed token refresh errors the
        // whole call without the incident API ever being contacted.
        return getOneIdAccessToken()
            .flatMap { accessToken ->
                webClientFactory.fsCloudClient().get()
                    .uri { uriBuilder -> fetchIncidentsUri(uriBuilder, paging) }
                    .accept(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Bearer ${accessToken.token}")
                    .header("X-Api-Key", rdrToken.apiKey)
                    .exchange()
                    .flatMap { r ->
                        r.bodyToMono(String::class.java).handle<RdrIncidentListResponse> { t, sink ->
                            val response = try {
                                JsonUtils.fromJson(t, RdrIncidentListResponse::class.java)
                            } catch (ex: Throwable) {
                                // A body that fails to parse is logged in full and replaced by an
                                // empty list with an empty map, so the caller sees no incidents
                                // rather than an error.
                                logger.error("Failing json: $t", ex)
                                RdrIncidentListResponse(emptyList(), emptyMap())
                            }
                            // A null parse result emits nothing, leaving the returned Mono empty.
                            if (response != null) sink.next(response)
                        }
                    }
            }
    }

    private fun fetchIncidentsUri(uriBuilder: UriBuilder, paging: PageInfo): URI {
        val baseUrl = rdrIncidentServiceUrl()
        val builder = uriBuilder
            .scheme(baseUrl.scheme)
            .host(baseUrl.host)
            .path(baseUrl.path + "/v1/${rdrToken.customerId}/incidents")
        builder.queryParam("limit", paging.limit)
        // A null or blank cursor adds no cursor parameter at all.
        paging.cursor?.takeIf { it.isNotBlank() }?.let {
            uriBuilder.queryParam("cursor", it)
        }
        return uriBuilder.build()
    }

    /**
     * Returns the incident read from the "data" envelope; a null parse result yields an empty
     * Mono.
     */
    fun getIncident(id: String): Mono<RdrIncident> {
        val baseUrl = rdrIncidentServiceUrl()
        return getOneIdAccessToken()
            .flatMap { accessToken ->
                webClientFactory.fsCloudClient().get()
                    .uri {
                        it.scheme(baseUrl.scheme)
                            .host(baseUrl.host)
                            .path(baseUrl.path + "/v1/${rdrToken.customerId}/incidents/${id}")
                            .build()
                    }
                    .accept(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Bearer ${accessToken.token}")
                    .header("X-Api-Key", rdrToken.apiKey)
                    .exchange()
            }
            .flatMap { r ->
                r.bodyToMono(String::class.java)
                    .handle<RdrIncidentResponse> { t, sink ->
                        JsonUtils.fromJson(t, RdrIncidentResponse::class.java)?.let { sink.next(it) }
                    }
                    .map { it.incident }
            }
    }

    /**
     * Fetches current access token from OneID service.
     * When ready, preserves it internally for later use. Invokers shall not preserve the token among
     * themselves, and should make sure that it is no older than 'exp' seconds!
     */
    fun getOneIdAccessToken(): Mono<OneIdAccessToken> {
        // Mono.fromSupplier completes empty when nothing is cached, and the filter drops an
        // expired token, so both cases fall through to switchIfEmpty and a new token request.
        return Mono.fromSupplier { oneIdAccessToken.get() }
            .filter { oauth2token -> !oauth2token.isExpired(clock.instant()) }
            .map { value -> value ?: throw IllegalArgumentException("Missing OneID access token") }
            .switchIfEmpty(
                webClientFactory.fsCloudClient().post()
                    .uri {
                        val baseUrl = oneIdAuthServiceUrl()
                        it.scheme(baseUrl.scheme)
                            .host(baseUrl.host)
                            .path(baseUrl.path)
                            .queryParam("grant_type", oneIdCredentials.grantType)
                            .queryParam("scope", oneIdCredentials.scope)
                            .build()
                    }
                    .accept(MediaType.APPLICATION_JSON)
                    .header("Authorization", "Basic ${oneIdCredentials.oneIdAuthToken()}")
                    .exchange()
                    .flatMap { r -> r.bodyToMono(String::class.java).map { v -> handleOneIdResponse(v, r) } }
                    .map { oauth2token -> storeOneIdAccessToken(oauth2token) }
            )
    }

    /**
     * Seeds the cache directly, skipping the expiry log line; it is visible only within the
     * module.
     */
    internal fun setOneIdAccessToken(accessToken: OneIdAccessToken) {
        oneIdAccessToken.set(accessToken)
    }

    private fun handleOneIdResponse(message: String, response: ClientResponse): OneIdAccessToken {
        // The body is parsed as a loose map before the status is checked, so an error reply can
        // still supply error_description.
        val entries = JsonUtils.fromJson(message, Map::class.java)
        if (!response.statusCode().isError && entries != null) {
            @Suppress("UNCHECKED_CAST")
            entries as Map<String, Any>
            // toString then toLong accepts expires_in as either a JSON number or a string; a
            // non-numeric value throws NumberFormatException.
            val secondsToExpire: Long? = entries["expires_in"]?.toString()?.toLong()
            // Expiry is moved MAX_LATENCY_SECS earlier: expires_in 3600 received at 12:00:00 gives
            // 12:59:30.
            val expiresAt = secondsToExpire?.let { clock.instant().plusSeconds(it - MAX_LATENCY_SECS) }
            return OneIdAccessToken(entries["access_token"].toString(), expiresAt)
        }
        // Error statuses and bodies that parse to null end here; the message joins the reason
        // phrase with error_description (or "null"), and the raw body bytes are attached.
        throw WebClientResponseException(
            response.rawStatusCode(),
            "${response.statusCode().reasonPhrase}: ${entries?.get("error_description") ?: "null"}",
            null, message.toByteArray(), null
        )
    }

    private fun rdrIncidentServiceUrl(): URI {
        return URI.create("https://${rdrIncidentApiServiceHost}")
    }

    private fun oneIdAuthServiceUrl(): URI {
        return URI.create("https://${oneIdAuthServiceHost}/as/token.oauth2")
    }

    private fun storeOneIdAccessToken(token: OneIdAccessToken): OneIdAccessToken {
        // A token without expiry is logged as "never"; other expiries are printed as ISO local
        // date-time in UTC.
        val expDate = token.expiresAt?.atZone(ZoneOffset.UTC)?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) ?: "never"
        logger.info("Preserving OneID access token, expires ${expDate} UTC")
        // Stored after every successful refresh, overwriting any older token.
        oneIdAccessToken.set(token)
        return token
    }
}
