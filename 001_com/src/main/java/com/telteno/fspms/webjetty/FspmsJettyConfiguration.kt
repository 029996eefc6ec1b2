/*
 * Builds and wires an embedded Jetty server through Spring beans. It serves one shared web
 * application over TLS on an admin port and, when enabled, on a legacy Web Reporting port. The SSL
 * factory comes from the master TLS credential. The web app context runs the two initializers once
 * its servlet handler starts. Each port's requests pass through their own rewrite rules before
 * reaching that context. jettyServer then adds the connectors, the handler chain, JMX, a
 * low-resource monitor and shutdown behaviour. Whether the legacy port is enabled is decided
 * separately in jettyServer and in wrappedPortsHandlers, both times from system properties and a
 * live port check.
 */
package com.telteno.fspms.webjetty

import com.telteno.common.http.TlsSettings
import com.telteno.common.net.ServerSocketUtils
import com.telteno.common.util.ResourceUtils
import com.telteno.fspms.PolicyManagerServer
import com.telteno.fspms.PolicyManagerServerStarter
import com.telteno.fspms.https.FspmsCredentialType
import com.telteno.fspms.https.MasterTlsCredential
import com.telteno.fspms.jetty.FspmsServerConnector
import com.telteno.fspms.jetty.RewriteHandlerWithAsyncSupport
import com.telteno.fspms.jetty.SingleConnectorHandler
import java.lang.management.ManagementFactory
import org.eclipse.jetty.jmx.MBeanContainer
import org.eclipse.jetty.rewrite.handler.HeaderPatternRule
import org.eclipse.jetty.rewrite.handler.RewritePatternRule
import org.eclipse.jetty.rewrite.handler.RewriteRegexRule
import org.eclipse.jetty.rewrite.handler.Rule
import org.eclipse.jetty.server.ConnectionFactory
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.LowResourceMonitor
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.Slf4jRequestLog
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.server.handler.HandlerCollection
import org.eclipse.jetty.server.handler.HandlerList
import org.eclipse.jetty.server.handler.RequestLogHandler
import org.eclipse.jetty.server.handler.StatisticsHandler
import org.eclipse.jetty.util.component.AbstractLifeCycle
import org.eclipse.jetty.util.component.LifeCycle
import org.eclipse.jetty.util.log.Log
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.webapp.WebAppContext
import org.jetbrains.annotations.NotNull
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import

/**
 * Jetty configuration that is responsible for serving all HTTPS connections.
 * We have two such connectors:
 * * `adminPortConnector` that is responsible for serving the admin interface.
 *
 * * `legacyWebReportingConnector` that is responsible for serving legacy Web Reporting endpoints.
 */
@Configuration
@Import(
    FspmsJettyInitializer::class, SpringSecurityInitializer::class)
open class FspmsJettyConfiguration {

    @Bean
    @NotNull
    fun serverAdapter(@NotNull server: Server) = FspmsJettyLifecycleAdapter(server)

    @Bean
    @NotNull
    fun jettyServer(@NotNull sslConnectionFactory: SslConnectionFactory,
                    @NotNull wrappedPortsHandler: StatisticsHandler): Server {
        // The pool allows at most 256 threads, shared by the acceptors, selectors and request
        // handling of both connectors.
        val server = Server(QueuedThreadPool(256))
        val httpsConnectionFactory = initHttpsConnectionFactory()

        // Expose the Jetty components over JMX
        val mBeanContainer = MBeanContainer(ManagementFactory.getPlatformMBeanServer())
        // Registering the container as an event listener lets beans added to the server later also
        // show up over JMX, and adding it as a bean ties it to the server lifecycle.
        server.addEventListener(mBeanContainer)
        server.addBean(mBeanContainer)

        // The legacy connector is added only when the properties allow it and its port is distinct
        // and free, and it is added before the admin connector.
        if (getLegacyWebReportingEnabled()) {
            server.addConnector(
                legacyWebReportingConnector(server, sslConnectionFactory, httpsConnectionFactory))
        }

        server.addConnector(adminConnector(server, sslConnectionFactory, httpsConnectionFactory))

        // A HandlerCollection calls every child in order, so the HSTS rule runs first, then the
        // port-specific routing, and the request log sees every request.
        server.handler = HandlerCollection(
            appendingStrictTransportSecurityHeaderHandler(),
            wrappedPortsHandler,
            requestLogHandler())
        // Once open connections exceed 5000, the monitor cuts the idle timeout to 5000 ms, down
        // from the connectors' usual 600000 ms.
        val lowResourceMonitor = LowResourceMonitor(server)
        lowResourceMonitor.maxConnections = 5000
        lowResourceMonitor.lowResourcesIdleTimeout = 5000
        server.addBean(lowResourceMonitor)
        // On JVM shutdown the server is stopped and given up to 1000 ms to finish in-flight work.
        server.stopAtShutdown = true
        server.stopTimeout = 1000L

        return server
    }

    @Bean
    @NotNull
    fun sslConnectionFactory(@NotNull tlsCredential: MasterTlsCredential): SslConnectionFactory {
        val sslContextFactory = SslContextFactory.Server()
        sslContextFactory.keyStore = tlsCredential.keyStore
        // The key password is stored as a char array on the credential type and is turned into a
        // String here because this setter takes one.
        sslContextFactory.setKeyManagerPassword(String(FspmsCredentialType.TLS.keyPassword))
        sslContextFactory.certAlias = FspmsCredentialType.TLS.alias
        // The server's cipher suite order is used instead of the client's preference.
        sslContextFactory.isUseCipherSuitesOrder = true
        // Calling the exclude setters with no arguments clears Jetty's default exclusion lists, so
        // only the include lists from TlsSettings decide which protocols and suites are allowed.
        sslContextFactory.setExcludeProtocols()
        sslContextFactory.setIncludeProtocols(*TlsSettings.enabledProtocols())
        sslContextFactory.setExcludeCipherSuites()
        sslContextFactory.setIncludeCipherSuites(*TlsSettings.jsseEnabledCipherSuites())
        sslContextFactory.isSessionCachingEnabled = true
        sslContextFactory.sslSessionCacheSize = 10000
        // Sessions expire after 4 * 60 * 60 = 14400 seconds, which is four hours.
        sslContextFactory.sslSessionTimeout = 4 * 60 * 60
        // The factory is started here rather than by the server, because printTlsSettings needs a
        // started factory to create an SSLEngine.
        sslContextFactory.start()
        printTlsSettings(sslContextFactory)
        // "HTTP/1.1" names the protocol that runs after the TLS handshake, which is handled by the
        // HttpConnectionFactory passed alongside it to each connector.
        return SslConnectionFactory(sslContextFactory, "HTTP/1.1")
    }

    private fun appendingStrictTransportSecurityHeaderHandler() =
        RewriteHandlerWithAsyncSupport().apply {
            addRule(
                HeaderPatternRule().apply {
                    pattern = "*"
                    name = "Strict-Transport-Security"
                    // The pattern "*" matches every request, so each response tells browsers to
                    // use HTTPS only, for 31536000 seconds (365 days).
                    value = "max-age=31536000"
                })
        }

    @Bean
    @NotNull
    fun wrappedPortsHandlers(@NotNull webAppContext: WebAppContext): StatisticsHandler {
        // A HandlerList tries its children until one handles the request, and each
        // SingleConnectorHandler carries the same name given to its connector.
        val portsHandlers = HandlerList()
        if (getLegacyWebReportingEnabled()) {
            portsHandlers.addHandler(legacyWebReportingHandler(webAppContext))
        }
        portsHandlers.addHandler(adminInterfaceHandler(webAppContext))
        // Wrapping both port handlers in one StatisticsHandler gives request statistics across
        // both ports together.
        return StatisticsHandler().apply { handler = portsHandlers }
    }

    @Bean
    @NotNull
    fun webAppContext(@NotNull jettyInitializer: FspmsJettyInitializer,
                      @NotNull securityInitializer: SpringSecurityInitializer): WebAppContext {
        // The web app is rooted at the classpath "webresources" directory and mounted at "/".
        val webAppContext = WebAppContext(webAppPath, "/")
        // These init parameters turn off directory listings in the default servlet and stop it
        // from serving files from memory-mapped buffers.
        webAppContext.setInitParameter(
            "org.eclipse.jetty.servlet.Default.dirAllowed", "false")
        webAppContext.setInitParameter(
            "org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false")
        // With this flag set, an exception during startup fails the whole context instead of
        // leaving it unavailable.
        webAppContext.isThrowUnavailableOnStartupException = true
        webAppContext.sessionHandler.sessionCookieConfig.isSecure = true
        webAppContext.sessionHandler.sessionCookieConfig.isHttpOnly = true
        // HTTP sessions expire after 10 * 60 = 600 seconds of inactivity.
        webAppContext.sessionHandler.maxInactiveInterval = 10 * 60
        webAppContext.isLogUrlOnStart = true
        webAppContext.servletHandler.addLifeCycleListener(
            object : AbstractLifeCycle.AbstractLifeCycleListener() {
                override fun lifeCycleStarted(@NotNull event: LifeCycle) {
                    // The initializers run only after the servlet handler has started, and always
                    // in the same order: the Jetty initializer before Spring Security.
                    val servletContext = webAppContext.servletContext
                    // The extended-listener flag lets the initializers register listener types
                    // through the servlet context during onStartup.
                    servletContext.setExtendedListenerTypes(true)
                    jettyInitializer.onStartup(servletContext)
                    securityInitializer.onStartup(servletContext)
                }
            })
        return webAppContext
    }

    /**
     * Connector serving the admin interface.
     */
    private fun adminConnector(server: Server,
                               vararg factories: ConnectionFactory) =
        createConnector(server, *factories).apply {
            name = "adminPortConnector"
            // Without the system properties, the connector listens on every interface at port
            // 8080, and it closes idle connections after 600000 ms (ten minutes).
            host = System.getProperty("adminModuleListeningInterface", "0.0.0.0")
            port = Integer.getInteger("adminModulePort", 8080)
            idleTimeout = 600000
        }

    private fun adminInterfaceHandler(webAppContext: WebAppContext): SingleConnectorHandler {
        // Every rule is terminating, so the first match wins. For example,
        // "/fsms/notifications/v1/hosts/h1" becomes "/host-module/fsms/notifications/v1/hosts/h1",
        // while "/images/a.png" maps onto itself so that it never reaches the final ".*" rule.
        // That last rule sends every other path to the 404 page, and the regex "/" matches only
        // the bare root.
        val rewriteHandler = createRewriteHandler(
            webAppContext,
            rewritePatternRule("/fspms/*", "/fspms"),
            rewriteRegexRule("/", "/secured/welcome"),
            rewritePatternRule("/images/*", "/images"),
            rewritePatternRule("/style/*", "/style"),
            rewritePatternRule("/script/common/*", "/script/common"),
            rewritePatternRule("/login", "/web/login"),
            rewritePatternRule("/authenticate", "/secured/authenticate"),
            rewritePatternRule("/logout", "/secured/logout"),
            rewritePatternRule("/h2console/*", "/h2console"),
            rewritePatternRule("/fsms/notifications/v1/hosts/*", "/host-module/fsms/notifications/v1/hosts"),
            rewriteRegexRule(".*", "/errors/404.html"))
        return SingleConnectorHandler("adminPortConnector", rewriteHandler)
    }

    /**
     * Connector accepts all request for legacy Web Reporting.
     */
    private fun legacyWebReportingConnector(server: Server,
                                            vararg factories: ConnectionFactory) =
        createConnector(server, *factories).apply {
            name = "legacyWebReportingConnector"
            host = System.getProperty("webReportingListeningInterface", "0.0.0.0")
            port = getLegacyWebReportingPort()
            idleTimeout = 600000
        }

    private fun legacyWebReportingHandler(webAppContext: WebAppContext): SingleConnectorHandler {
        // With terminating rules, "/login" goes to "/web/login" and "/reports/x" becomes
        // "/web-reporting/reports/x".
        val rewriteHandler = createRewriteHandler(
            webAppContext,
            rewritePatternRule("/login", "/web/login"),
            // Cocoon's redirects name the rewritten path, which must not be prefixed again
            rewritePatternRule("/web-reporting/*", "/web-reporting"),
            rewritePatternRule("/*", "/web-reporting"))
        return SingleConnectorHandler("legacyWebReportingConnector", rewriteHandler)
    }

    private fun createRewriteHandler(@NotNull webAppContext: WebAppContext,
                                     vararg rewriteRules: Rule) =
        RewriteHandlerWithAsyncSupport().apply {
            handler = webAppContext
            // Only the request URI is rewritten, and the path the client asked for is kept in the
            // "requestedPath" request attribute.
            isRewriteRequestURI = true
            isRewritePathInfo = false
            originalPathAttribute = "requestedPath"
            setRules(rewriteRules)
        }

    @NotNull
    private fun createConnector(server: Server,
                                vararg factories: ConnectionFactory) =
        FspmsServerConnector(server, -1, -1, *factories).apply {
            // The default socket send buffer is 17 * 1024 = 17408 bytes, and a system property can
            // override it.
            socketSendBufferSize = Integer.getInteger("httpConnector.socketSendBufferSize", 17 * 1024)
        }

    @NotNull
    private fun requestLogHandler() =
        RequestLogHandler().apply {
            requestLog = Slf4jRequestLog().apply {
                isExtended = true
                logCookies = false
                // Log timestamps use the zone named by the user.timezone system property.
                logTimeZone = System.getProperty("user.timezone")
            }
        }

    @NotNull
    private fun initHttpsConnectionFactory() =
        HttpConfiguration().apply {
            // The Server version header is left out, the Date header is sent, and the default
            // output buffer is 16 * 1024 = 16384 bytes.
            sendServerVersion = false
            sendDateHeader = true
            outputBufferSize = Integer.getInteger("httpConnector.responseBufferSize", 16 * 1024)
            // SecureRequestCustomizer adds the TLS session details to each request that arrives
            // over the SSL connection factory.
            addCustomizer(SecureRequestCustomizer())
        }.let {
            HttpConnectionFactory(it)
        }

    @NotNull
    private fun rewritePatternRule(pattern: String, replacement: String) =
        RewritePatternRule(pattern, replacement).apply {
            // A terminating rule ends rule processing once it matches, so the order of the rules
            // decides the outcome.
            isTerminating = true
        }

    @NotNull
    private fun rewriteRegexRule(pattern: String, replacement: String) =
        RewriteRegexRule(pattern, replacement).apply {
            isTerminating = true
        }

    /**
     * The path is resolved once, when the configuration object is constructed.
     */
    private val webAppPath = ResourceUtils.classPathResource(PolicyManagerServer::class.java, "webresources").url.toExternalForm()

    /**
     * The port check comes last, so when either property disables the feature the port is neither
     * probed nor reported busy.
     */
    private fun getLegacyWebReportingEnabled() = isWebReportingEnabled() && isLegacyWebReportingEnabled() && isLegacyWebReportingPortFree()

    private fun getLegacyWebReportingPort() = Integer.getInteger("legacyWebReportingPort", 8085)

    /**
     * Only a value equal to "false", ignoring case, disables the feature, so an absent property or
     * a value such as "no" leaves it enabled.
     */
    private fun isWebReportingEnabled() = !"false".equals(System.getProperty("webReportingEnabled"), true)

    private fun isLegacyWebReportingEnabled() = !"false".equals(System.getProperty("legacyWebReportingEnabled"), true)

    private fun isLegacyWebReportingPortFree(): Boolean {
        val legacyWrPort = getLegacyWebReportingPort()
        // Setting legacyWebReportingPort to 8080 while adminModulePort is left at its default of
        // 8080 fails the second comparison and logs the warning. If all four comparisons pass, the
        // socket is probed as well.
        val isWrPortFree =
            legacyWrPort != Integer.getInteger("webReportingPort", 8081) &&
                legacyWrPort != Integer.getInteger("adminModulePort", 8080) &&
                legacyWrPort != Integer.getInteger("hostModulePort", 80) &&
                legacyWrPort != Integer.getInteger("hostModuleHttpsPort", 443) &&
                ServerSocketUtils.isPortFree(legacyWrPort)

        if (!isWrPortFree) {
            Log.getLogger(FspmsJettyConfiguration::class.java).warn(
                "Legacy Web Reporting port {} is busy. Legacy Web Reporting will not be available.", legacyWrPort)
        }
        return isWrPortFree
    }

    private fun printTlsSettings(sslContextFactory: SslContextFactory) {
        val logger = Log.getLogger(FspmsJettyConfiguration::class.java)
        // The settings are logged only when the printTlsSettings system property is "true".
        if (java.lang.Boolean.getBoolean("printTlsSettings")) {
            logger.info("Session cache size: {}", sslContextFactory.sslSessionCacheSize)
            logger.info("Session timeout: {}", sslContextFactory.sslSessionTimeout)
            val engine = sslContextFactory.newSSLEngine()
            PolicyManagerServerStarter.logTlsConfiguration(logger, engine)
        }
    }
}

/**
 * These match the literals used in createRewriteHandler and as the two connector names.
 */
private const val ORIGINAL_PATH_ATTRIBUTE: String = "requestedPath"
private const val LEGACY_WEB_REPORTING_CONNECTOR: String = "legacyWebReportingConnector"
private const val ADMIN_PORT_CONNECTOR: String = "adminPortConnector"
