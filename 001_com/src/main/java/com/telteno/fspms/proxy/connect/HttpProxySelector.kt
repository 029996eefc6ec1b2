/*
 * Decides how the upstream connection goes out: directly, through an injected default proxy, or
 * through a user-defined proxy kept in system settings. Each switch is announced by publishing
 * HttpProxyUpdated. Two settings drive it: HTTP_PROXY holds the user proxy string, and
 * USE_DEFAULT_PROXY counts as on when above zero. initHttpProxyIfDefined applies the stored state.
 * updateProxySettings compares the requested type with the stored state, publishes only on a real
 * change, checks a new user proxy with a live test call, then saves both settings.
 */
package com.telteno.fspms.proxy.connect

import com.telteno.common.http.HttpProxyUpdated
import com.telteno.common.http.ProxySetting
import com.telteno.common.http.ProxyUtils
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.proxy.management.HttpProxyType
import com.telteno.fspms.proxy.management.PmpSetting
import com.telteno.fspms.proxy.management.ProxyWebClient
import com.telteno.fspms.utils.reactive.failedToConnect
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Component
import org.springframework.web.reactive.function.client.WebClientResponseException
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 * Applies HTTP proxy configuration
 */
@Component
class HttpProxySelector(
        private val defaultProxy: ProxySetting?,
        private val systemConfig: SystemConfig,
        private val eventPublisher: ApplicationEventPublisher,
        private val proxyWebClient: ProxyWebClient
) {

    private val logger = LoggerFactory.getLogger(HttpProxySelector::class.java)

    /**
     * Applies HTTP proxy configuration
     */
    fun initHttpProxyIfDefined() {
        // With default mode off, the stored user proxy is applied. A null HTTP_PROXY publishes
        // HttpProxyUpdated(null), the same event NO_PROXY uses for a direct connection.
        if (!useDefaultProxy()) {
            val proxySetting = getHttpProxy()?.let {
                ProxyUtils.getProxySetting(it)
            }
            eventPublisher.publishEvent(HttpProxyUpdated(proxySetting))
            logger.info("Connecting to the upstream server via ${proxySetting?.toSecureString()}")
        }
        else if (defaultProxy != null) {
            // In default mode nothing is published here; the choice is only logged.
            logger.info("Connecting to the upstream server via default ${defaultProxy.toSecureString()}")
        }
        else {
            logger.info("Connecting to the upstream server using direct connection")
        }
    }

    /**
     * Updates the HTTP proxy configuration
     */
    fun updateProxySettings(proxyType: HttpProxyType, policyBasedProxy: String?) {
        // Read before anything changes, so each branch can tell whether a switch is needed.
        val currentlyUseDefault = useDefaultProxy()
        // Stays null for NO_PROXY and DEFAULT_PROXY, so both of those clear the stored user proxy
        // at the end.
        var httpProxy: String? = null
        when (proxyType) {
            HttpProxyType.NO_PROXY -> {
                // Publishes only if the default proxy or a stored user proxy was in use. An
                // already direct state is not announced again, but the settings are still
                // rewritten below.
                if (currentlyUseDefault || getHttpProxy() != null) {
                    eventPublisher.publishEvent(HttpProxyUpdated(null))
                    logger.info("Applying proxy configuration: switching to direct connection")
                }
            }
            HttpProxyType.DEFAULT_PROXY -> {
                if (!currentlyUseDefault) {
                    // If no default proxy was injected, null is published.
                    eventPublisher.publishEvent(HttpProxyUpdated(defaultProxy))
                    logger.info("Applying proxy configuration: switching to default proxy: ${defaultProxy?.toSecureString() ?: "not defined"}")
                }
            }
            HttpProxyType.USER_DEFINED_PROXY -> {
                // A null proxy string returns before any setting is written, leaving the stored
                // state unchanged.
                httpProxy = policyBasedProxy ?: run {
                    logger.info("Cannot apply proxy configuration: new HTTP proxy is empty")
                    return
                }

                // An unchanged proxy string skips the test call and the event, but the settings
                // below are still written.
                if (httpProxy != getHttpProxy()) {
                    val proxy = ProxyUtils.getProxySetting(httpProxy)
                    if (testHttpProxy(proxy)) {
                        eventPublisher.publishEvent(HttpProxyUpdated(proxy))
                        logger.info("Applying proxy configuration: switching to ${proxy.toSecureString()}")
                    }
                    else {
                        // A proxy that fails the test returns early, leaving both stored settings
                        // untouched.
                        return
                    }
                }
            }
        }
        // USE_DEFAULT_PROXY becomes "1" only for DEFAULT_PROXY. For example, NO_PROXY stores a
        // null HTTP_PROXY and "0".
        systemConfig.setSetting(PmpSetting.HTTP_PROXY, httpProxy)
        systemConfig.setSetting(PmpSetting.USE_DEFAULT_PROXY, if (proxyType == HttpProxyType.DEFAULT_PROXY) "1" else "0")
    }

    /**
     * Fires a test call for an HTTP proxy
     */
    fun testHttpProxy(proxy: ProxySetting): Boolean {
        // Blocks the calling thread until the test finishes, and a returned value means success.
        // Connection failures and HTTP error responses are logged and turned into an empty result,
        // giving false, while any other error is rethrown by block().
        return proxyWebClient.testUpstreamConnection(proxy).publishOn(Schedulers.elastic())
                .onErrorResume({ e -> failedToConnect(e) }, { e ->
                    logger.error("New ${proxy.toSecureString()} failed the test. Setting is not applied")
                    Mono.empty()
                })
                .onErrorResume(WebClientResponseException::class.java, { e ->
                    logger.error("New ${proxy.toSecureString()} is not applied. Unexpected response code ${e.rawStatusCode}")
                    Mono.empty()
                })
                .block() != null
    }

    fun getHttpProxy(): String? {
        return systemConfig.getSetting(PmpSetting.HTTP_PROXY)
    }

    private fun useDefaultProxy(): Boolean {
        // An unset value falls back to 1, so the default proxy is used until a setting says
        // otherwise.
        return systemConfig.getIntSetting(PmpSetting.USE_DEFAULT_PROXY, 1) > 0
    }

}
