package com.telteno.common.webapp

import org.eclipse.jetty.server.Server
import org.springframework.context.SmartLifecycle

/**
 * Ties a Jetty server to the Spring context: started when the context starts (through
 * [doStart], which subclasses may defer) and stopped when it closes.
 */
open class JettyLifecycleAdapter(protected val server: Server) : SmartLifecycle {

    /**
     * SmartLifecycle starts automatically by default, so this runs when the context is refreshed.
     */
    override fun start() = doStart()

    protected open fun doStart() {
        server.start()
    }

    override fun stop() {
        server.stop()
    }

    /**
     * Reports the server's own state, so a deferred doStart leaves this false until Jetty is
     * really running.
     */
    override fun isRunning(): Boolean = server.isRunning
}
