/*
 * Runs authenticated calls to the cloud API for this host, such as fetching the schema and
 * uploading status or alerts. Each call first resolves the host identity string, then gets a
 * service token for the target API name, type and version, and then calls the API with that token.
 * Tokens are cached per name/type pair and fetched again from the doorman when shouldBeRenewed
 * reports true. An HTTP 401 while fetching a token drops the host identity, the token cache and
 * the current profile id.
 */
package com.telteno.fspms.connector.cosmos

import com.telteno.common.http.ProxySetting
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.alert.server.ServerAlert
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.hostinterface.extensions.VersionedCosmosSchema
import com.telteno.fspms.hostinterface.extensions.getCosmosSchemaByApiKey
import com.telteno.fspms.hostinterface.extensions.uploadAlertByApiKey
import com.telteno.fspms.hostinterface.extensions.uploadStatusByApiKey
import com.telteno.fspms.proxy.management.PmpSetting
import com.telteno.fspms.proxy.management.ProxyWebClient
import com.telteno.fspms.proxy.management.SubscriptionKeyFileOperations
import com.telteno.fspms.proxy.management.toJson
import com.telteno.fspms.utils.HttpServiceToken
import org.springframework.http.HttpStatus
import org.springframework.web.reactive.function.client.ClientResponse
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.WebClientResponseException
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 * Client for CosmosApi calls.
 *
 * "hostIdentity" instance contains info about caller identity. This info is required
 * for CosmosApi and is read before each API invoke.
 *
 * "serviceTokenCache" keeps apiKey+apiUrl info per API name and type. It is read before any CosmosApi call
 */
internal class PsbProxyWebClient(
    private val systemConfig: SystemConfig,
    private val webClientFactory: WebClientFactory,
    private val doormanAddress: String,
    keyFileOperations: SubscriptionKeyFileOperations
) : ProxyWebClient {

    /**
     * Built from the same factory, doorman address and key file operations as this client.
     */
    override val hostIdentity = PsbHostIdentity(systemConfig, webClientFactory, doormanAddress, keyFileOperations)

    /**
     * The key holds only name and type, for example "dis2" to "status". The version is not part of
     * the key, so each pair must always be requested with one version.
     */
    private val serviceTokenCache: MutableMap<Pair<String, String>, HttpServiceToken> = mutableMapOf()

    override fun getCosmosSchema(etag: String?): Mono<VersionedCosmosSchema> {
        val webClient = webClientFactory.fsCloudClient()

        return hostIdentity.getHostIdentity()
            .flatMap { getServiceToken(webClient, "cosmos" to "client_api", 2, it) }
            .flatMap { webClient.getCosmosSchemaByApiKey(it, etag) }
    }

    override fun uploadStatus(status: Map<String, Any>): Mono<ClientResponse> {
        val webClient = webClientFactory.fsCloudClient()

        return hostIdentity.getHostIdentity()
            .flatMap { getServiceToken(webClient, "dis2" to "status", 1, it) }
            .flatMap { webClient.uploadStatusByApiKey(it, status) }
    }

    override fun sendAlertNow(alert: ServerAlert): Mono<ClientResponse> {
        val webClient = webClientFactory.fsCloudClient()

        return hostIdentity.getHostIdentity()
            .flatMap { getServiceToken(webClient, "dis2" to "alert", 1, it) }
            .flatMap { webClient.uploadAlertByApiKey(it) { alert.toJson(it) } }
    }

    /**
     * Builds a client from the given proxy setting and requests a token directly, without reading
     * or filling the cache. It returns only the token's name.
     */
    override fun testUpstreamConnection(proxySetting: ProxySetting?): Mono<String> {
        return hostIdentity.getHostIdentity().flatMap {
            val unproxiedWebClient = webClientFactory.createFsCloudClient(proxySetting)

            unproxiedWebClient.requestApiKeyAndUrl(doormanAddress, it, "cosmos", "client_api", 2, getRegion())
        }
            .map { it.name }
    }

    /**
     * Reuses a cached token unless it should be renewed, and otherwise requests a new one and
     * caches it. If the request fails, a cached token is still used while isValid holds; for
     * example, when the doorman is unreachable, a token due for renewal but still valid is reused.
     * doOnError comes before onErrorResume, so on a 401 the cache is cleared first and the error
     * propagates. After publishOn, the error handling runs on the elastic scheduler.
     */
    private fun getServiceToken(
        webClient: WebClient,
        apiNameAndType: Pair<String, String>,
        apiVersion: Int,
        hostIdentity: String
    ): Mono<HttpServiceToken> = Mono.justOrEmpty(serviceTokenCache[apiNameAndType]?.takeIf { !it.shouldBeRenewed() })
        .switchIfEmpty(
            webClient.requestApiKeyAndUrl(doormanAddress, hostIdentity, apiNameAndType.first, apiNameAndType.second, apiVersion, getRegion())
                .doOnSuccess { serviceTokenCache[apiNameAndType] = it!! }
                .publishOn(Schedulers.elastic())
                .doOnError({ notAuthorized(it) }, { invalidateInstance() })
                // keep going with a still valid cached token, otherwise propagate the error
                .onErrorResume { error -> serviceTokenCache[apiNameAndType]?.takeIf { it.isValid() }?.let { Mono.just(it) } ?: Mono.error(error) })
        .map { it!! }

    /**
     * Only a WebClientResponseException with status 401 counts; network errors do not.
     */
    private fun notAuthorized(e: Throwable): Boolean =
        e is WebClientResponseException && e.statusCode == HttpStatus.UNAUTHORIZED

    /**
     * Leaves no stored identity, cached tokens or current profile id behind.
     */
    private fun invalidateInstance() {
        hostIdentity.dropHostIdentity()
        serviceTokenCache.clear()
        systemConfig.setSetting(PmpSetting.CURRENT_PROFILE_ID, null)
    }

    /**
     * Can be null when the region was never stored or was dropped along with the host identity.
     */
    private fun getRegion() = systemConfig.getSetting(ConnectorSetting.REGION)
}
