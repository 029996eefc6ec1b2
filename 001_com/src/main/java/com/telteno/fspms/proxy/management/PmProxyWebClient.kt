/*
 * Talks to the upstream management server for this proxy. Each request first resolves the host
 * identity. It then flatMaps into a bearer-authenticated call to upstreamServer, made with a
 * client fetched from webClientFactory on every call.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.http.ProxySetting
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.alert.server.ServerAlert
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.hostinterface.extensions.VersionedCosmosSchema
import com.telteno.fspms.hostinterface.extensions.getCosmosSchemaByBearer
import com.telteno.fspms.hostinterface.extensions.uploadAlertByBearer
import com.telteno.fspms.hostinterface.extensions.uploadStatusByBearer
import org.springframework.web.reactive.function.client.ClientResponse
import reactor.core.publisher.Mono

class PmProxyWebClient(
    systemConfig: SystemConfig,
    val webClientFactory: WebClientFactory,
    val upstreamServer: String
) : ProxyWebClient {

    /**
     * Built once from systemConfig, and shared by every request below.
     */
    override val hostIdentity = PmpHostIdentity(systemConfig)

    /**
     * If getHostIdentity completes empty, flatMap never runs, so no request is sent and the
     * returned Mono is empty. The same holds for both uploads below. The etag is passed through
     * unchanged and may be null.
     */
    override fun getCosmosSchema(etag: String?): Mono<VersionedCosmosSchema> =
        hostIdentity.getHostIdentity().flatMap { hostIdentityValue ->
            webClientFactory.upstreamManagementClient().getCosmosSchemaByBearer(
                hostIdentityValue,
                upstreamServer,
                etag
            )
        }

    override fun uploadStatus(status: Map<String, Any>): Mono<ClientResponse> =
        hostIdentity.getHostIdentity().flatMap { hostIdentityValue ->
            webClientFactory.upstreamManagementClient().uploadStatusByBearer(
                hostIdentityValue,
                upstreamServer,
                status
            )
        }

    override fun sendAlertNow(
        alert: ServerAlert
    ): Mono<ClientResponse> {
        return hostIdentity.getHostIdentity().flatMap { hostIdentityValue ->
            webClientFactory.upstreamManagementClient().uploadAlertByBearer(
                hostIdentityValue,
                upstreamServer
            ) {
                // The alert writes its own JSON through whatever the upload helper passes in.
                alert.toJson(it)
            }
        }
    }

    /**
     * Makes no network call and ignores proxySetting, so it always reports "available".
     */
    override fun testUpstreamConnection(proxySetting: ProxySetting?): Mono<String> {
        return Mono.just("available")
    }

}
