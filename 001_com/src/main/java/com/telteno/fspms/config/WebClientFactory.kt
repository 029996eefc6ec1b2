/*
 * Builds and caches the reactive HTTP clients the application uses, and all of them share one
 * Netty-based construction path. There are three kinds: a plain client with no TLS or proxy, an
 * internet client that uses the internet TLS context and the current proxy, and an upstream client
 * that uses the upstream TLS context and a capped connection pool. Each kind is created on first
 * request and then reused, and the named accessors just hand out one of the three. createWebClient
 * combines codec limits, a pooled connector with timeouts, redirect handling, optional TLS and
 * proxy, and a default User-Agent header. A proxy update event clears only the internet client.
 */
package com.telteno.fspms.config

import com.telteno.common.http.HttpProxyUpdated
import com.telteno.common.http.ProxyAwareWebClient
import com.telteno.common.http.ProxySetting
import com.telteno.common.http.UserAgent
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.lang.IntegerUtils
import com.telteno.fspms.hostinterface.HostInterfaceReadTimeoutProvider
import io.netty.channel.ChannelOption
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.ssl.SslContext
import io.netty.handler.timeout.ReadTimeoutHandler
import java.net.URI
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.springframework.context.event.EventListener
import org.springframework.http.HttpHeaders
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.http.codec.ClientCodecConfigurer
import org.springframework.http.codec.json.Jackson2JsonDecoder
import org.springframework.http.codec.json.Jackson2JsonEncoder
import org.springframework.web.reactive.function.client.ExchangeStrategies
import org.springframework.web.reactive.function.client.WebClient
import reactor.netty.Connection
import reactor.netty.http.client.HttpClient
import reactor.netty.resources.ConnectionProvider
import reactor.netty.tcp.ProxyProvider
import reactor.netty.tcp.SslProvider
import reactor.netty.tcp.TcpClient

/**
 * Holds the TLS contexts, the user agent and the proxy setting used to build the three clients;
 * proxy is a var because proxyUpdated replaces it.
 */
@Suppress("LongParameterList")
class WebClientFactory(
    private val upstreamSslContext: SslContext?,
    private val inetSslContext: SslContext,
    private var proxy: ProxySetting?,
    private val userAgent: UserAgent
) {
    @Volatile
    private var backwebClient: ProxyAwareWebClient? = null

    @Volatile
    private var inetWebClient: ProxyAwareWebClient? = null

    @Volatile
    private var upstreamWebClient: ProxyAwareWebClient? = null

    private fun createBackwebClient(): ProxyAwareWebClient {
        // A maxConnections of -1 leaves the pool at the library default, because
        // connectionProvider applies only positive values.
        return createWebClient(sslContext = null, proxySetting = null, maxConnections = -1, userAgent = userAgent)
    }

    fun backwebClient(): ProxyAwareWebClient {
        // Reads the field once into a local so that the null check and the return use the same
        // reference; if two threads find it null at once, each builds a client and the last write
        // stays cached.
        var localRef = backwebClient
        if (localRef == null) {
            localRef = createBackwebClient()
            backwebClient = localRef
        }
        return localRef
    }

    private fun createInetWebClient(proxySetting: ProxySetting?): ProxyAwareWebClient {
        return createWebClient(
            sslContext = inetSslContext,
            proxySetting = proxySetting,
            maxConnections = -1,
            userAgent = userAgent
        )
    }

    private fun inetWebClient(): ProxyAwareWebClient {
        var localRef = inetWebClient
        if (localRef == null) {
            // Uses the proxy held at the moment of creation; a later proxy change takes effect
            // only after proxyUpdated clears this cache.
            localRef = createInetWebClient(proxy)
            inetWebClient = localRef
        }
        return localRef
    }

    private fun createUpstreamWebClient(): ProxyAwareWebClient {
        // The upstream TLS context may be null at construction, so a factory without it fails with
        // IllegalArgumentException here, when an upstream client is first requested.
        val sslContext = requireNotNull(upstreamSslContext) { "upstreamSslContext bean is missing" }

        return createWebClient(
            sslContext = sslContext,
            proxySetting = null,
            maxConnections = upstreamHttpClientMaxConnections,
            userAgent = userAgent
        )
    }

    private fun upstreamWebClient(): ProxyAwareWebClient {
        var localRef = upstreamWebClient
        if (localRef == null) {
            localRef = createUpstreamWebClient()
            upstreamWebClient = localRef
        }
        return localRef
    }

    fun fsCloudClient(): ProxyAwareWebClient { return inetWebClient() }
    /**
     * Unlike fsCloudClient, this builds a new uncached client on every call with the given proxy,
     * and it leaves the cached internet client and the stored proxy untouched.
     */
    fun createFsCloudClient(proxySetting: ProxySetting?): ProxyAwareWebClient {
        return createInetWebClient(proxySetting)
    }
    fun swupInetClient(): ProxyAwareWebClient { return inetWebClient() }
    fun swupUpstreamClient(): ProxyAwareWebClient { return upstreamWebClient() }
    fun upstreamManagementClient(): ProxyAwareWebClient { return upstreamWebClient() }
    fun installationOperationsClient(): ProxyAwareWebClient { return upstreamWebClient() }

    fun upstreamProxyClient(): ProxyAwareWebClient { return upstreamWebClient() }
    fun tunnelingProxyClient(): ProxyAwareWebClient { return inetWebClient() }

    // Drops the cached internet client so the next use picks up the new proxy
    @Suppress("Unused")
    @EventListener
    fun proxyUpdated(event: HttpProxyUpdated) {
        proxy = event.proxySetting
        // The plain and upstream clients were built without a proxy, so they are kept.
        inetWebClient = null
    }
}

/**
 * Read once, when the file's top-level values are initialised, with 5000 passed as the fallback
 * value.
 */
private val upstreamHttpClientMaxConnections: Int =
    IntegerUtils.parsePositiveIntIfValid(System.getProperty("upstreamHttpClientMaxConnections"), 5000)

/**
 * Only 301, 302, 303, 307 and 308 are followed; other 3xx responses, such as 300 or 304, go back
 * to the caller.
 */
private val REDIRECT_CODES: Array<HttpResponseStatus> = arrayOf(
    HttpResponseStatus.MOVED_PERMANENTLY,
    HttpResponseStatus.FOUND,
    HttpResponseStatus.SEE_OTHER,
    HttpResponseStatus.TEMPORARY_REDIRECT,
    HttpResponseStatus.PERMANENT_REDIRECT
)

@Suppress("LongParameterList")
private fun createWebClient(
    sslContext: SslContext?,
    proxySetting: ProxySetting?,
    maxConnections: Int,
    userAgent: UserAgent
): ProxyAwareWebClient {
    val builder = WebClient.builder()
        .exchangeStrategies(exchangeStrategies())
        .clientConnector(clientHttpConnector(sslContext, proxySetting, maxConnections))

    val client = builder
        .defaultHeader(HttpHeaders.USER_AGENT, userAgent.toString())
        .build()

    // The proxy setting is kept alongside the client, and it is null for the plain and upstream
    // clients.
    return ProxyAwareWebClient(client, proxySetting)
}

private fun exchangeStrategies(): ExchangeStrategies {
    return ExchangeStrategies.builder()
        .codecs { configurer: ClientCodecConfigurer ->
            val codecs: ClientCodecConfigurer.ClientDefaultCodecs = configurer.defaultCodecs()
            // Buffer limit in bytes for bodies held in memory; if the property is absent or not
            // numeric, for example "abc", toIntOrNull yields null and the limit becomes 20 * 1024
            // * 1024 = 20971520.
            val maxInMemorySize = System.getProperty("httpClientMaxInMemorySize")
                ?.toIntOrNull()
                ?: (20 * 1024 * 1024)

            codecs.maxInMemorySize(maxInMemorySize)
            // The encoder and decoder share one ObjectMapper, so request and response JSON use the
            // same settings.
            codecs.jackson2JsonEncoder(Jackson2JsonEncoder(JsonUtils.objectMapper()))
            codecs.jackson2JsonDecoder(Jackson2JsonDecoder(JsonUtils.objectMapper()))
        }
        .build()
}

fun clientHttpConnector(
    sslContext: SslContext?,
    proxySetting: ProxySetting?,
    maxConnections: Int
): ReactorClientHttpConnector {
    return ReactorClientHttpConnector(
        httpClient(
            sslContext = sslContext,
            proxySetting = proxySetting,
            maxConnections = maxConnections
        )
    )
}

@Suppress("LongParameterList")
private fun httpClient(
    sslContext: SslContext?,
    proxySetting: ProxySetting?,
    maxConnections: Int
): HttpClient {
    // Each client gets its own connection pool, so limits and idle timeouts are not shared between
    // clients; wiretap(true) turns on Reactor Netty's logging of connection traffic.
    val httpClient = HttpClient.create(connectionProvider(maxConnections))
        .tcpConfiguration { tcpClient -> tcpClient.proxySpec(proxySetting).timeouts() }
        .followRedirect()
        .wiretap(true)

    // Without a TLS context, which is the case for the plain client, connections are not secured.
    return if (sslContext != null) {
        httpClient.secure { sslContextSpec: SslProvider.SslContextSpec -> sslContextSpec.sslContext(sslContext) }
    } else {
        httpClient
    }
}

/**
 * Idle pooled connections are closed after 15 seconds; with maxConnections 5000 the pool is capped
 * at 5000, while 0 or -1 keeps the builder's own limit.
 */
private fun connectionProvider(maxConnections: Int): ConnectionProvider {
    return ConnectionProvider
        .builder("fixed-size-connections-pool")
        .maxIdleTime(Duration.ofSeconds(15))
        .apply {
            if (maxConnections > 0) {
                maxConnections(maxConnections)
            }
        }
        .build()
}

fun TcpClient.proxySpec(proxy: ProxySetting?): TcpClient {
    // A null setting turns off any proxy through noProxy(); otherwise the host and port are parsed
    // from the setting's uri and used for an HTTP proxy.
    return proxy?.let { proxyUri ->
        val proxyAddress = URI.create(proxyUri.uri)
        proxy { proxySpec: ProxyProvider.TypeSpec ->
            proxySpec.type(ProxyProvider.Proxy.HTTP)
                .host(proxyAddress.host)
                .port(proxyAddress.port)
                .apply {
                    // Credentials are set only when a username is present, and the password is
                    // handed over as a function rather than a value.
                    proxyUri.username?.let {
                        username(it).password { proxyUri.password }
                    }
                }
        }
    } ?: noProxy()
}

fun TcpClient.timeouts(): TcpClient {
    // Connection setup is limited to 30000 ms; once connected, each connection gets a read timeout
    // handler added last, with milliseconds taken from HostInterfaceReadTimeoutProvider, which is
    // queried again for every connection.
    return option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30_000).doOnConnected { connection: Connection ->
        connection.addHandlerLast(
            ReadTimeoutHandler(
                HostInterfaceReadTimeoutProvider.get(), TimeUnit.MILLISECONDS
            )
        )
    }
}

/**
 * The request argument is ignored, so only the response status decides whether a redirect is
 * followed.
 */
fun HttpClient.followRedirect() = followRedirect { _, response ->
    REDIRECT_CODES.contains(response.status())
}
