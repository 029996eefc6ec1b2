package com.telteno.fspms.proxy.controllers.welcome

import com.telteno.common.util.NotFoundException
import com.telteno.commons.java.util.version.FscVersion
import com.telteno.fspms.ProxyInstanceChecker
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

/**
 * Welcome page controller; the model attributes below are added to every view this controller
 * renders.
 */
@Controller
class WelcomeProxyController(
    @Value("#{systemProperties ['hideWelcomePage'] ?: false}") private val hideWelcomePage: Boolean
) {

    @ModelAttribute("isProxy")
    fun isProxy(): Boolean {
        return ProxyInstanceChecker.isProxyNode()
    }

    @ModelAttribute("isConnector")
    fun isConnector(): Boolean {
        return ProxyInstanceChecker.isPsbProxyMode()
    }

    @ModelAttribute("proxyMode")
    fun proxyMode(): String {
        return ProxyInstanceChecker.getProxyType()
    }

    @ModelAttribute("version")
    fun version(): String {
        // Version is read from the build metadata of the package containing this controller.
        return FscVersion.versionOf(WelcomeProxyController::class.java).toString()
    }

    @RequestMapping(
        value = ["/"],
        method = [RequestMethod.GET]
    )
        fun root(response: ServerHttpResponse): String {
            // When the hideWelcomePage system property is true, the root path answers 404 through
            // the package exception handler instead of rendering a page.
            if (hideWelcomePage) {
                throw NotFoundException()
            }
            with(response.headers) {
                // this is to ensure that modern browsers will not execute any
                // content from a server (anything with mime that can be executed
                // e.g. text/html, text/json etc. e.g. some json processor tricked with
                // correct cookies would render a html that executes payload from management plane
                set("X-Content-Type-Options", "nosniff")
                // disallows iframes
                set("X-Frame-Options", "DENY")

                // ensures xss is blocked
                set("X-XSS-Protection", "1; mode=block")
            }
            // Connector mode gets its own template; every other node renders the proxy page.
            return if (isConnector()) "welcomeConnector" else "welcomeProxy"
        }
    }
