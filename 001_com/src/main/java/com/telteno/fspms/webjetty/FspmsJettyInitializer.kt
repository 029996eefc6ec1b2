/*
 * Registers, at container startup, a session event listener, a root Spring web context, two
 * delegating filters and four servlets loaded in order 1 to 4. Spring must call
 * setApplicationContext before onStartup, because the root web context is parented to that
 * injected context. The root context is created by a ContextLoaderListener. The dispatcher servlet
 * builds its own context from FspmsServletConfiguration, and Spring makes the root web context its
 * parent. The filters only wrap REQUEST dispatches on their URL patterns.
 */
package com.telteno.fspms.webjetty

import com.telteno.fspms.clientnotifications.ClientNotificationsServlet
import com.telteno.fspms.config.FspmsWebAppContext
import java.util.EnumSet
import javax.servlet.DispatcherType
import javax.servlet.ServletContext
import org.apache.cocoon.servlet.CocoonServlet
import org.cometd.server.CometDServlet
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.security.web.session.HttpSessionEventPublisher
import org.springframework.stereotype.Component
import org.springframework.web.WebApplicationInitializer
import org.springframework.web.context.ContextLoaderListener
import org.springframework.web.filter.DelegatingFilterProxy
import org.springframework.web.servlet.DispatcherServlet

/**
 * Programmatic registration of the web application's listeners, filters and servlets.
 */
@Component
open class FspmsJettyInitializer : WebApplicationInitializer, ApplicationContextAware {

    /**
     * Set by Spring through ApplicationContextAware; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var applicationContext: ApplicationContext

    override fun onStartup(servletContext: ServletContext): Unit = with(servletContext) {
        addListener(HttpSessionEventPublisher::class.java)
        addSpringWebAppContext()
        addFilters()
        addDispatcherServlet()
        addLegacyReportingServlet()
        addCometDServlet()
        addClientNotificationsServlet()
    }

    private fun ServletContext.addSpringWebAppContext() {
        val springWebApplicationContext = FspmsWebAppContext().apply {
            displayName = "F-Secure Policy Manager Server"
            parent = applicationContext
        }
        // The listener refreshes this context when the servlet context initializes and publishes
        // it as the root web application context that the filter proxies and the dispatcher
        // servlet look up.
        springWebApplicationContext.let(::ContextLoaderListener).run(::addListener)
    }

    private fun ServletContext.addFilters() {
        // DelegatingFilterProxy forwards to the bean named like the filter, so a bean called
        // localeResolvingFilter must exist in the root web context.
        addFilter("localeResolvingFilter", DelegatingFilterProxy::class.java).apply {
            // Passing true places this mapping after any filters declared in a deployment
            // descriptor; forwards and includes are not filtered.
            addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/web-reporting/*", "/secured/*")
        }
        addFilter("bayeuxClientIdFilter", DelegatingFilterProxy::class.java).apply {
            addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, "/fspms/remoting/*")
        }
    }

    private fun ServletContext.addDispatcherServlet() {
        val dispatcherArtifactsApplicationContext = FspmsWebAppContext()
        dispatcherArtifactsApplicationContext.displayName = "F-Secure Policy Manager Server"
        dispatcherArtifactsApplicationContext.register(FspmsServletConfiguration::class.java)
        // Path mappings overlap with the Cocoon servlet: the longest prefix wins, so
        // /web-reporting/v2/x reaches this servlet while /web-reporting/x reaches fspmwr.
        addServlet("fspms", DispatcherServlet(dispatcherArtifactsApplicationContext)).apply {
            // Lower load-on-startup values start first, so this servlet and its context initialize
            // before the Cocoon, CometD and notification servlets.
            setLoadOnStartup(1)
            addMapping("/web/*", "/host-module/*", "/fspms/*", "/h2console/*", "/secured/*", "/web-reporting/v2/*")
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun ServletContext.addLegacyReportingServlet() {
        addServlet("fspmwr", CocoonServlet::class.java).apply {
            setLoadOnStartup(2)
            setInitParameters(mapOf(
                "configurations" to "/WEB-INF/cocoon.xconf",
                "init-classloader" to "false",
                "logkit-config" to "/WEB-INF/logkit.xconf",
                "servlet-logger" to "access",
                "cocoon-logger" to "core",
                "log-level" to "WARN",
                "allow-reload" to "false",
                "enable-uploads" to "false",
                "autosave-uploads" to "false",
                "overwrite-uploads" to "deny",
                "request-factory" to "org.apache.cocoon.components.request.MultipartRequestFactoryImpl",
                "manage-exceptions" to "true"
            ))
            addMapping("/web-reporting/*")
        }
    }

    private fun ServletContext.addCometDServlet() {
        addServlet("cometd", CometDServlet::class.java).apply {
            // Async support is required for CometD long polling, which keeps requests open up to
            // the timeout.
            setAsyncSupported(true)
            setLoadOnStartup(3)
            setInitParameters(mapOf(
                "timeout" to "30000",
                "interval" to "0",
                "maxInterval" to "10000",
                "maxLazyTimeout" to "5000",
                "long-polling.multiSessionInterval" to "2000",
                "logLevel" to "3"
            ))
            addMapping("/fspms/notification/*")
        }
    }

    private fun ServletContext.addClientNotificationsServlet() {
        addServlet("clientNotifications", ClientNotificationsServlet::class.java).apply {
            setLoadOnStartup(4)
            addMapping("/host-module/fsms/notifications/v1/hosts/*")
        }
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }
}
