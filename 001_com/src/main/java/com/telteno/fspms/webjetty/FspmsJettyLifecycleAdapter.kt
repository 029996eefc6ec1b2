package com.telteno.fspms.webjetty

import com.telteno.common.webapp.JettyLifecycleAdapter
import com.telteno.fspms.utils.reactive.BindPortsEvent
import org.eclipse.jetty.server.Server
import org.springframework.context.event.EventListener

class FspmsJettyLifecycleAdapter(server: Server) : JettyLifecycleAdapter(server) {

    override fun doStart() {
        // Do nothing here, the server is started in bind() on BindPortsEvent
    }

    @EventListener(BindPortsEvent::class)
    fun bind() {
        // Calls the base start skipped by the doStart override above.
        super.doStart()
    }
}
