/*
 * Obtains and keeps client credentials for a CPA service by calling a token endpoint on the
 * configured doorman host, and uses the same endpoint to look up service tokens. At startup it
 * loads stored credentials from the repository. If there are none, it registers in the background:
 * it fetches a "cpa.registration" token, posts to the URL, headers and query params that token
 * describes, then stores the returned credentials. The credentials sit in a nullable atomic
 * reference, so clientCredentials reads null until loading or registration finishes. Request
 * bodies are JSON written into DataBuffers, and ResponseSpec extension functions parse responses
 * as generic maps.
 */
package com.telteno.fspms.service.karma

import com.telteno.common.guts2.download.ConnectedModeCondition
import com.telteno.common.http.UserAgent
import com.telteno.common.json.util.field
import com.telteno.common.json.util.JsonUtils
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import com.telteno.fspms.utils.HttpServiceToken
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import javax.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpHeaders.AUTHORIZATION
import org.springframework.http.HttpHeaders.USER_AGENT
import org.springframework.http.MediaType.APPLICATION_JSON
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.WebClientResponseException
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.kotlin.core.publisher.toFlux
import reactor.kotlin.core.publisher.toMono
import reactor.util.retry.Retry

/**
 * The bean is active only when ConnectedModeCondition matches.
 */
@Conditional(ConnectedModeCondition::class)
class CpaRegistrationService(
    private val webClient: WebClient,
    private val userAgent: UserAgent,
    private val ccrRepository: CcrRepository,
    private val bsSubscriptionKey: String,
    private val doormanHost: String,
    private val doormanCredentials: DoormanCredentials
) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Stays null until credentials are loaded or a registration succeeds; on registration the
     * whole reference is replaced rather than updated in place.
     */
    private var clientCredentialsRef: AtomicReference<ClientCredentials>? = null

    /**
     * Callers must handle null for the whole period before background registration completes.
     */
    val clientCredentials: ClientCredentials?
        get() = clientCredentialsRef?.get()

    /**
     * Runs once after construction and returns before registration ends, because the registration
     * pipeline is only subscribed, never blocked on.
     */
    @PostConstruct
    @Suppress("UNUSED")
    fun initClientCredentials() {
        clientCredentialsRef = ccrRepository.loadClientCredentials()?.let(::AtomicReference)

        // Registration is retried with exponential backoff for up to 100 attempts, starting from a
        // two-minute delay. Once the retries run out, the error is logged and no credentials are
        // set.
        if (clientCredentialsRef == null)
            registerClient(bsSubscriptionKey)
                .retryWhen(Retry.backoff(100, Duration.ofMinutes(2)))
                .map {
                    logger.info("Register CPA client successfully: \n\tregion = \"${it.region}\"")
                    // Storing before publishing lets the next start find the credentials through
                    // loadClientCredentials and skip registration.
                    ccrRepository.storeClientCredentials(it)
                    clientCredentialsRef = AtomicReference(it)
                    return@map it
                }
                .doOnError { logger.error("Failed with error: ", it) }
                .doOnCancel { logger.error("Cancelling subscription on CPA register") }
                .subscribe()
    }

    /**
     * Posts the simple-auth request for the "cpa" API. From allowed_apis.cpa it takes the entry
     * named serviceName and returns it as an HttpServiceToken named "cpa.<serviceName>".
     */
    fun getCpaToken(serviceName: String): Mono<HttpServiceToken> =
        webClient.post()
            .uri(doormanTokenUrl())
            .headers { it.set(USER_AGENT, userAgent.toString()) }
            .contentType(APPLICATION_JSON)
            .accept(APPLICATION_JSON)
            .body(cpaRequestPublisher(), CpaRegistrationServiceGetCpaTokenInlinedBodyClosure())
            .retrieve().toServiceToken("cpa", serviceName)

    /**
     * The call has two steps: the first token says where and how to register, and the second
     * request sends the subscription key and parses the reply into ClientCredentials.
     */
    private fun registerClient(subscriptionKey: String): Mono<ClientCredentials> =
        getCpaToken("registration").flatMap { cpaToken ->
            webClient.post()
                .uri {
                    // The query params go on first and the scheme, host, port and path after. The
                    // request target therefore comes entirely from the token returned by the
                    // registration service.
                    cpaToken.params.forEach { (k, v) ->
                        it.queryParam(k, v)
                    }
                    it.scheme(cpaToken.url.scheme)
                        .host(cpaToken.url.host)
                        .port(cpaToken.url.port)
                        .path(cpaToken.url.path)
                        .build()
                }
                .headers {
                    // Token headers are applied first, so the User-Agent set afterwards overwrites
                    // any User-Agent the token supplies.
                    cpaToken.headers.forEach { (k, v) ->
                        it.set(k, v)
                    }
                    it.set(USER_AGENT, userAgent.toString())
                }
                .contentType(APPLICATION_JSON)
                .accept(APPLICATION_JSON)
                .body(cpaRequestCredsPublisher(subscriptionKey), object : ParameterizedTypeReference<DataBuffer>() {})
                .retrieve().toClientCredentials()
        }

    /**
     * Authenticates with the stored basic auth token instead of username and password. Emits one
     * token for each service listed under serviceType in allowed_apis.
     */
    fun discoverServices(credentials: ClientCredentials,
                         serviceType: String): Flux<HttpServiceToken> =
        webClient.post()
            .uri(doormanTokenUrl())
            .contentType(APPLICATION_JSON)
            .accept(APPLICATION_JSON)
            .header(AUTHORIZATION, "Basic ${credentials.basicAuthToken}")
            .body(discoverServicesPublisher(credentials.region, serviceType),
                CpaRegistrationServiceDiscoverServicesInlinedBodyClosure())
            .retrieve().getServiceTokens(serviceType)

    /**
     * As in registration, the URL, query params and headers all come from the given token. Any
     * error status becomes a WebClientResponseException carrying the status code and headers, and
     * the body is returned as a string.
     */
    fun uninstallClient(uninstallService: HttpServiceToken): Mono<String> =
        webClient.delete()
            .uri {
                uninstallService.params.forEach { (k, v) ->
                    it.queryParam(k, v)
                }
                it.scheme(uninstallService.url.scheme)
                    .host(uninstallService.url.host)
                    .port(uninstallService.url.port)
                    .path(uninstallService.url.path)
                    .build()
            }
            .headers {
                uninstallService.headers.forEach { (k, v) ->
                    it.set(k, v)
                }
                it.set(USER_AGENT, userAgent.toString())
            }
            .accept(APPLICATION_JSON)
            .retrieve().onStatus({ it.isError }, { response ->
                Mono.error(WebClientResponseException(response.rawStatusCode(), response.toString(),
                    response.headers().asHttpHeaders(), null, null))
            }).bodyToMono(String::class.java)


    private fun doormanTokenUrl(): URI = URI.create("https://$doormanHost/doorman/v1/tokens")

    /**
     * Writes one buffer holding
     * {"auth_type":"simple","credentials":{"username":…,"password_sha1":…},"request_apis":{"cpa":{"version":1}}}.
     * Mono.create runs this block on each subscription, so every request, including each retry,
     * gets a fresh buffer.
     */
    private fun cpaRequestPublisher(): Mono<DataBuffer> =
        Mono.create { sink ->
            val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
            val json = JsonUtils.jsonFactory().createGenerator(buffer.asOutputStream())
            json.run {
                writeStartObject()
                field("auth_type", "simple")
                writeFieldName("credentials")
                writeStartObject()
                field("username", doormanCredentials.userName)
                field("password_sha1", doormanCredentials.encodedPassword)
                writeEndObject()
                writeFieldName("request_apis")
                writeStartObject()
                writeFieldName("cpa")
                writeStartObject()
                field("version", 1)
                writeEndObject()
                writeEndObject()
                writeEndObject()
                // Without the flush, generator output still held in its own buffer might not reach
                // the DataBuffer before the sink emits it.
                flush()
            }
            sink.success(buffer)
        }

    private fun cpaRequestCredsPublisher(subscriptionKey: String): Mono<DataBuffer> =
        Mono.create(CpaRegistrationServiceCpaRequestCredsPublisherInlinedJsonPublisherClosure(subscriptionKey))

    private fun discoverServicesPublisher(region: String, serviceType: String): Mono<DataBuffer> =
        Mono.create(CpaRegistrationServiceDiscoverServicesPublisherInlinedJsonPublisherClosure(region, serviceType))

    /**
     * Walks allowed_apis, then serviceType, then serviceName. A missing key or a value of the
     * wrong type throws inside map, which fails the Mono rather than returning an empty result.
     */
    private fun WebClient.ResponseSpec.toServiceToken(serviceType: String, serviceName: String): Mono<HttpServiceToken> =
        bodyToMono(CpaRegistrationServiceToServiceTokenInlinedBodyToMonoClosure())
            .map { JsonUtils.fromJson(it, Map::class.java)!! }
            .map { (it["allowed_apis"] as Map<String, Any>)[serviceType] as Map<String, Any> }
            .map { it[serviceName] as Map<String, Any> }
            .map {
                val service = "$serviceType.$serviceName"
                val serviceUrl = URI.create(it["service_url"] as String)
                @Suppress("UNCHECKED_CAST")
                val headers = it["headers"] as Map<String, String>
                @Suppress("UNCHECKED_CAST")
                val params = it["params"] as Map<String, String>
                // The value goes through toString, so both a JSON integer and a numeric string
                // parse. A decimal such as 3600.0 throws NumberFormatException.
                val ttl = it["ttl"].toString().toLong()
                HttpServiceToken(service, serviceUrl, headers, params, ttl)
            }

    /**
     * Example: allowed_apis {"x":{"a":{…},"b":{…}}} with serviceType "x" yields tokens "x.a" and
     * "x.b", in map order because concatMap keeps the order. If no key equals serviceType, the
     * Flux completes empty.
     */
    private fun WebClient.ResponseSpec.getServiceTokens(serviceType: String): Flux<HttpServiceToken> =
        bodyToMono(CpaRegistrationServiceGetServiceTokensInlinedBodyToMonoClosure())
            .map { JsonUtils.fromJson(it, Map::class.java)!! }
            .map { it["allowed_apis"] as Map<String, Any> }
            .flatMapMany { it.entries.filter { it.key == serviceType }.toFlux() }
            .concatMap {
                (it.value as Map<*, *>).entries.map { v ->
                    "${it.key}.${v.key}" to v.value
                }.toFlux()
            }
            .flatMap {
                // The name is already qualified as "<serviceType>.<serviceName>", matching what
                // toServiceToken builds.
                val service = it.first
                @Suppress("UNCHECKED_CAST")
                val map = it.second as Map<String, *>
                val serviceUrl = URI.create(map["service_url"] as String)
                @Suppress("UNCHECKED_CAST")
                val headers = map["headers"] as Map<String, String>
                @Suppress("UNCHECKED_CAST")
                val params = map["params"] as Map<String, String>
                val ttl = map["ttl"].toString().toLong()
                HttpServiceToken(service, serviceUrl, headers, params, ttl).toMono()
            }

    /**
     * Both client_uuid and client_password must be present. If either is missing, the Mono errors,
     * which sends initClientCredentials into its retry.
     */
    private fun WebClient.ResponseSpec.toClientCredentials(): Mono<ClientCredentials> =
        bodyToMono(CpaRegistrationServiceToClientCredentialsInlinedBodyToMonoClosure())
            .map { JsonUtils.fromJson(it, Map::class.java)!! }
            .map {
                @Suppress("UNCHECKED_CAST")
                val credentials = it["credentials"] as Map<String, String>
                return@map ClientCredentials(
                    credentials["client_uuid"]!!,
                    credentials["client_password"]!!,
                    it["region"] as String
                )
            }

}
