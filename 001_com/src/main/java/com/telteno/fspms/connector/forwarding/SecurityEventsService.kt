/*
 * Fetches security events from a cloud API in timestamp order, one page at a time, and emits each
 * page as a SecurityEventsResponse. queryEvents logs in once, and Reactor's expand asks for the
 * next page from the previous page's last timestamp until a page reports no more items or yields
 * nothing. toSecurityEventsResponse parses each body and passes every item to parseSecurityEvent.
 * Login, HTTP and parse failures end the stream without an error signal.
 */
package com.telteno.fspms.connector.forwarding

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.JsonUtils
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.connector.access.PsbAccountToken
import com.telteno.fspms.connector.access.PsbApiAuthenticationService
import com.telteno.fspms.connector.access.PsbApiConfiguration
import com.telteno.fspms.connector.access.PsbApiConfigurationService
import com.telteno.fspms.utils.reactive.failedToConnect
import com.telteno.fspms.utils.reactive.handleConnectFailure
import com.telteno.fspms.utils.reactive.mapNotOkResponseToWebClientException
import com.telteno.fspms.utils.reactive.responseBodyIfAny
import java.time.Duration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.web.util.UriBuilder
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toMono

@Service
class SecurityEventsService(
    private val webClientFactory: WebClientFactory,
    private val apiAuthenticationService: PsbApiAuthenticationService,
    private val apiConfigurationService: PsbApiConfigurationService
) {
    private val logger: Logger = LoggerFactory.getLogger(SecurityEventsService::class.java)

    /**
     * The configuration and token are reused for every page, and a failed login gives an empty
     * Flux.
     */
    fun queryEvents(fromTimestamp: Long, batchSize: Int): Flux<SecurityEventsResponse> {
        val apiConfiguration = apiConfigurationService.getConfiguration()
        return apiAuthenticationService.login(apiConfiguration)
            .onErrorResume { Mono.empty() }
            .flatMapMany { accountToken ->
                queryEventsPage(apiConfiguration, accountToken, fromTimestamp, batchSize)
                    .expand { response ->
                        if (response.hasMoreItems) {
                            // Each page starts strictly after the previous page's last timestamp,
                            // so pages are requested one after another.
                            queryEventsPage(apiConfiguration, accountToken, response.lastTimestamp, batchSize)
                        } else Mono.empty()
                    }
            }
    }

    private fun queryEventsPage(
        apiConfiguration: PsbApiConfiguration,
        accountToken: PsbAccountToken,
        fromTimestamp: Long,
        batchSize: Int
    ): Mono<SecurityEventsResponse> {
        return webClientFactory.fsCloudClient()
            .get()
            .uri("${apiConfiguration.apiUrl}/${accountToken.accountUrlSection}/security-events/query") { uriBuilder: UriBuilder ->
                val timestampBoundary = System.currentTimeMillis() - Duration.ofMinutes(1).toMillis()
                // Both bounds are strict, so with fromTimestamp 1000 an event at exactly 1000 is
                // not returned.
                val query = "* where serverTimestamp > $fromTimestamp and serverTimestamp < $timestampBoundary order by serverTimestamp asc"
                uriBuilder.queryParam("searchQuery", query)
                uriBuilder.queryParam("limit", batchSize)
                uriBuilder.build()
            }
            .header("X-API-Key", apiConfiguration.apiKey)
            .header("Authorization", "Bearer ${accountToken.token}")
            .retrieve()
            .mapNotOkResponseToWebClientException()
            .bodyToMono(String::class.java)
            .flatMap { it.toSecurityEventsResponse() }
            .doOnError(::failedToConnect, ::handleConnectFailure)
            .onErrorResume { throwable ->
                val message = "Failed to query events, ${apiConfiguration.description}${throwable.responseBodyIfAny()}"
                logger.error(message, throwable)
                // Parse exceptions thrown inside flatMap also arrive here. Returning empty ends
                // the expansion, and pages already emitted stay delivered.
                Mono.empty()
            }
            .filter { it.isNotEmpty }
            .flatMap {
                // Only pages that report more items are trimmed, so the last page keeps all of its
                // events.
                val response = if (it.hasMoreItems) {
                    it.trimEventsWithLastTimestamp(batchSize)
                } else it
                response.toMono()
            }
    }

    // Events sharing the last timestamp are dropped so that the next page, queried after the
    // new last timestamp, returns them together.
    private fun SecurityEventsResponse.trimEventsWithLastTimestamp(batchSize: Int): SecurityEventsResponse {
        // The value is read once, so the filter compares every item against the same value.
        val lastTimestamp = lastTimestamp
        val filteredItems = items.filterNot { it.serverTimestamp == lastTimestamp }
        // With batchSize 3 and timestamps 10, 20, 20, only the event at 10 remains. With 20, 20,
        // 20 none would remain, so the page is kept whole.
        return when {
            filteredItems.isNotEmpty() -> copy(items = filteredItems)
            items.size == batchSize -> {
                logger.error("Unexpected data found: all events in batch have the same timestamp=$lastTimestamp, " +
                        "if there are more events with this timestamp they will be lost, consider increasing batch size")
                this
            }
            else -> this
        }
    }
}

private fun String.toSecurityEventsResponse(): Mono<SecurityEventsResponse> {
    // Any exception thrown here surfaces through the calling flatMap.
    val jsonResponse = JsonUtils.readJsonNode(this)
    val totalCount = jsonResponse["totalCount"].asLong()
    val items = jsonResponse["items"].mapNotNull { item -> parseSecurityEvent(item) }
    return SecurityEventsResponse(items = items, totalCount = totalCount).toMono()
}

fun parseSecurityEvent(event: JsonNode): SecurityEvent {
    // An unknown enum value falls back to the enum's default instead of failing the page.
    val jsonMapper = JsonUtils.objectMapper().enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
    // The node is written back to text and then re-read as a SecurityEvent.
    return jsonMapper.readValue(event.toString(), SecurityEvent::class.java)
}
