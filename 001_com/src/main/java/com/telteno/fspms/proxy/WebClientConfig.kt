/*
 * Spring configuration that registers a single bean named proxyWebClient, picking the
 * management-proxy or PSB-proxy client by condition. It also registers the subscription key file
 * helper that the PSB client takes. If neither condition matches, this class defines no
 * proxyWebClient bean.
 */
package com.telteno.fspms.proxy

import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.config.WebClientFactory
import com.telteno.fspms.connector.cosmos.PsbProxyWebClient
import com.telteno.fspms.proxy.management.PmProxyWebClient
import com.telteno.fspms.proxy.management.ProxyWebClient
import com.telteno.fspms.proxy.management.SubscriptionKeyFileOperations
import java.net.URI
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Conditional
import org.springframework.context.annotation.Configuration

@Configuration
class WebClientConfig {

    /**
     * Both client methods declare this same bean name, so dependents see one proxyWebClient
     * whichever mode is active.
     */
    @Bean("proxyWebClient")
    @Conditional(PmProxyCondition::class)
    fun pmProxyWebClient(
            systemConfig: SystemConfig,
            webClientFactory: WebClientFactory,
            upstreamServer: URI
    ): PmProxyWebClient {
        // The upstream URI is handed over in its string form.
        return PmProxyWebClient(systemConfig, webClientFactory, upstreamServer.toString())
    }

    @Bean("proxyWebClient")
    @Conditional(PsbProxyCondition::class)
    fun psbProxyWebClient(
            systemConfig: SystemConfig,
            webClientFactory: WebClientFactory,
            @Value("\${doormanAddress}") doormanAddress: String,
            keyFileOperations: SubscriptionKeyFileOperations
    ): ProxyWebClient {
        // The doorman address comes from the doormanAddress property, and the key file helper is
        // the bean declared below.
        return PsbProxyWebClient(systemConfig, webClientFactory, doormanAddress, keyFileOperations)
    }

    /**
     * Registered without a condition, so it exists in either proxy mode and is built from the
     * dataPath property.
     */
    @Bean
    fun subscriptionKeyFileOperations(@Value("\${dataPath}") dataPath: String): SubscriptionKeyFileOperations {
        return SubscriptionKeyFileOperations(dataPath)
    }

}
