package com.telteno.fspms.jetty

import com.telteno.fspms.utils.PortBindingHandler
import java.io.IOException
import java.net.BindException
import java.net.Socket
import org.eclipse.jetty.server.ConnectionFactory
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.slf4j.LoggerFactory

/**
 * Server connector with a configurable socket send buffer; a port that cannot be bound is a
 * server misconfiguration.
 */
class FspmsServerConnector(
    server: Server,
    acceptors: Int,
    selectors: Int,
    vararg factories: ConnectionFactory
) : ServerConnector(server, acceptors, selectors, *factories) {

    /**
     * Send buffer size of accepted sockets in bytes; negative leaves the operating system default.
     */
    var socketSendBufferSize: Int = -1

    override fun configure(socket: Socket) {
        // Base configuration first, so the send buffer size set below overrides it.
        super.configure(socket)
        // The negative default leaves the operating system's buffer size.
        if (socketSendBufferSize >= 0) {
            socket.sendBufferSize = socketSendBufferSize
        }
    }

    override fun open() {
        try {
            super.open()
        } catch (e: IOException) {
            // A bind failure may arrive wrapped, so the cause is checked too; other I/O errors
            // pass through untouched.
            if (e !is BindException && e.cause !is BindException) {
                throw e
            }
            LoggerFactory.getLogger(FspmsServerConnector::class.java).warn("Connector $name failed to bind port $port", e)
            PortBindingHandler().onBusyPort(port)
            // Rethrown after the handler, so server start still fails on the busy port.
            throw e
        }
    }
}
