/*
 * Accepts TCP connections, reads an HTTP CONNECT request header and then copies raw bytes both
 * ways between the client and the requested host and port, optionally through an upstream proxy.
 * For each connection, handleConnect buffers incoming chunks until the header ends, checks the
 * request line, and hands over to createTunnel; later client chunks go into a FluxSink that the
 * destination connection's outbound side subscribes to. The listening socket opens on
 * BindPortsEvent and is disposed in doStop, and HttpProxyUpdated swaps the upstream proxy used by
 * tunnels created afterwards. Each client connection ends when its MonoSink is signalled, either
 * by the tunnel or by sendError.
 */
package com.telteno.fspms.proxy

import com.telteno.common.http.HttpProxyUpdated
import com.telteno.common.http.ProxySetting
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.fspms.config.ServerMisconfigurationException
import com.telteno.fspms.config.proxySpec
import com.telteno.fspms.config.timeouts
import com.telteno.fspms.utils.reactive.BindPortsEvent
import com.telteno.fspms.utils.reactive.NettyHttpServer
import io.netty.buffer.ByteBuf
import io.netty.buffer.CompositeByteBuf
import io.netty.handler.codec.http.HttpMethod
import io.netty.util.ByteProcessor
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.jetty.util.log.Log
import org.reactivestreams.Publisher
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Component
import reactor.core.publisher.Flux
import reactor.core.publisher.FluxSink
import reactor.core.publisher.Mono
import reactor.core.publisher.MonoSink
import reactor.netty.ChannelBindException
import reactor.netty.DisposableServer
import reactor.netty.NettyInbound
import reactor.netty.NettyOutbound
import reactor.netty.resources.LoopResources
import reactor.netty.tcp.TcpClient
import reactor.netty.tcp.TcpServer

// Marks the end of an HTTP request header
private val DOUBLE_CRLF = "\r\n\r\n".toByteArray(StandardCharsets.US_ASCII)

@Component
@Conditional(ProxyTunnelCondition::class)
class ProxyTunnelServer(
    private val loopResources: LoopResources,
    private var proxy: ProxySetting?
) : AbstractSmartLifecycle() {

    private val logger = LoggerFactory.getLogger(ProxyTunnelServer::class.java)

    // The listening port comes from the httpProxyPort system property, defaulting to 3128; a
    // non-numeric value makes toInt throw while the bean is being constructed.
    private val httpProxyPort = System.getProperty("httpProxyPort", "3128").toInt()

    // The listening interface is read inside the supplier lambda, so the property is looked up
    // when the supplier is called, defaulting to all interfaces.
    private val serverBuilder = TcpServer.create()
        .addressSupplier { InetSocketAddress(System.getProperty("httpProxyListeningInterface", "0.0.0.0"), httpProxyPort) }
        .handle { i, o -> handleConnect(i, o) }
        .runOn(loopResources)

    // Assigned only by a successful bind, which is why doStop checks isInitialized before
    // disposing.
    private lateinit var server: DisposableServer

    @EventListener
    fun proxyUpdated(event: HttpProxyUpdated) {
        // Open tunnels keep the client they were built with; only createTunnel calls made after
        // this see the new setting, including its log text.
        proxy = event.proxySetting
    }

    @EventListener(BindPortsEvent::class)
    fun bind() {
        try {
            // bindNow blocks for up to BIND_TIMEOUT; only a ChannelBindException is turned into
            // ServerMisconfigurationException, while other failures propagate as they are.
            server = serverBuilder.bindNow(NettyHttpServer.BIND_TIMEOUT)
        } catch (ex: ChannelBindException) {
            logger.info("HTTP proxy server failed to bind port $httpProxyPort", ex)
            throw ServerMisconfigurationException()
        }
        val address = server.address()
        val ipAddress = address.address.hostAddress
        val port = address.port
        val ioImplementation = if (loopResources.preferNative()) "native-epoll" else "nio"
        logger.info("Opened HTTP proxy port at {}:{} ({})", ipAddress, port, ioImplementation)

        // Also write the message through Jetty's logger
        val logger = Log.getLogger(ProxyTunnelServer::class.java)
        logger.info("Opened HTTP proxy port at {}:{} ({})", ipAddress, port, ioImplementation)
    }

    override fun doStop() {
        logger.info("Stopping...")
        // server is not set if binding failed, so there is nothing to stop then.
        if (::server.isInitialized) {
            server.disposeNow(NettyHttpServer.STOP_TIMEOUT)
        }
    }

    // The three holders are per connection: the partial header buffer, whether the header has been
    // seen, and the sink feeding the destination once a tunnel exists. The returned Mono finishes
    // only when connectionCloseSink is signalled, which ends the handler for this connection.
    private fun handleConnect(clientInbound: NettyInbound, clientOutbound: NettyOutbound): Publisher<Void> {
        val contentHolder = AtomicReference<CompositeByteBuf?>()
        val headerCompleted = AtomicBoolean(false)
        val sinkHolder = AtomicReference<FluxSink<ByteBuf>>()
        return Mono.create { connectionCloseSink: MonoSink<Void> ->
            clientInbound.receive()
                .doOnNext { buf ->
                    if (headerCompleted.get()) {
                        // Header already handled: pass the data on to the tunnel
                        sinkHolder.get()?.next(buf.retain())
                    } else {
                        // Collect the request header until its terminating empty line arrives
                        val content = contentHolder.get() ?: buf.alloc().compositeBuffer().also(contentHolder::set)
                        // Passing true advances the composite's writerIndex, and the retain keeps
                        // each chunk alive inside the composite after this callback returns.
                        content.addComponent(true, buf.retain())
                        // Only the last four buffered bytes are compared; with fewer than four
                        // bytes buffered, end keeps its zero bytes and cannot match.
                        val end = ByteArray(4)
                        if (content.writerIndex() >= end.size) {
                            content.getBytes(content.writerIndex() - 4, end)
                        }
                        if (end.contentEquals(DOUBLE_CRLF)) {
                            headerCompleted.set(true)
                            val requestLine = content
                                .toString(0, content.forEachByte(ByteProcessor.FIND_CRLF), StandardCharsets.UTF_8)
                            // The header bytes are not forwarded to the destination;
                            // headerCompleted is already true, so the completion and error
                            // handlers will not release this buffer again.
                            content.release()
                            if (requestLine.startsWith(HttpMethod.CONNECT.name())) {
                                createTunnel(requestLine, clientInbound, clientOutbound, sinkHolder, connectionCloseSink)
                            } else {
                                logger.error("HTTP/1.1 400 Bad request: unsupported method: {}", requestLine)
                                sendError(clientOutbound, connectionCloseSink)
                            }
                        }
                    }
                }
                .doOnComplete {
                    // Completing the sink ends the send to the destination; once the header has
                    // been handled, closing the client connection is left to the tunnel or to
                    // sendError.
                    sinkHolder.get()?.complete()
                    if (!headerCompleted.get()) {
                        contentHolder.getAndSet(null)?.release()
                        connectionCloseSink.success()
                    }
                }
                .doOnError {
                    sinkHolder.get()?.error(it)
                    if (!headerCompleted.get()) {
                        contentHolder.getAndSet(null)?.release()
                        connectionCloseSink.error(it)
                    }
                }
                .subscribe()
        }
    }

    private fun createTunnel(
        requestLine: String,
        clientInbound: NettyInbound,
        clientOutbound: NettyOutbound,
        sinkHolder: AtomicReference<FluxSink<ByteBuf>>,
        connectionCloseSink: MonoSink<Void>
    ) {
        // For "CONNECT host:8443 HTTP/1.1" origin is "host:8443", giving host "host" and port
        // 8443; without a colon, or with a non-numeric port, the port becomes 443.
        val origin = requestLine.substringAfter(" ").substringBefore(" ")
        val sourceAddress = getSourceAddress(clientInbound)
        val viaProxy = proxy?.let { " via ${it.toSecureString()}" } ?: ""
        logger.info("Establishing a tunnel from {} to {}{}", sourceAddress, origin, viaProxy)
        val host = origin.substringBefore(":")
        val port = origin.substringAfter(":", "443").toIntOrNull() ?: 443
        // Privileged ports other than HTTPS are refused
        if (port < 1024 && port != 443) {
            logger.error("HTTP/1.1 400 Bad request: restricted port: {}", requestLine)
            sendError(clientOutbound, connectionCloseSink)
            return
        }
        // The sink is stored, and 200 OK is sent to the client, only when the destination
        // subscribes to its outbound Flux, so client data after the header flows only once the
        // destination connection exists. This is merged with the copy of destination data back to
        // the client, and the lambda returns the merged flux, whose end closes the client
        // connection.
        createTcpClient(host, port) { destInbound, destOutbound ->
            val flux: Flux<Void> = Mono.from(destOutbound.send(Flux.create { sink ->
                sinkHolder.set(sink)
                Mono.from(clientOutbound.sendString(Mono.just("HTTP/1.1 200 OK\r\n\r\n"), StandardCharsets.UTF_8)).subscribe()
            }))
                .mergeWith(Mono.from(clientOutbound.send(destInbound.receive().retain())))
            flux.doOnComplete { logger.info("Tunneling from {} to {}{} finished", sourceAddress, origin, viaProxy)
                connectionCloseSink.success()
            }
                .doOnError { logger.error("Tunneling to from {} to {}{} failed", sourceAddress, origin, viaProxy, it)
                    connectionCloseSink.error(it) }
        }
            .connect()
            .doOnSuccess { logger.info("Connected for {} to {}{} successfully", sourceAddress, origin, viaProxy, it) }
            .doOnError { logger.error("Cannot connect for {} to {}{}", sourceAddress, origin, viaProxy, it)
                sendError(clientOutbound, connectionCloseSink, "502 Bad gateway") }
            .subscribe()
    }

    // Only the remote IP text is returned, without the port, for use in log lines.
    private fun getSourceAddress(clientInbound: NettyInbound): String {
        val sourceAddress = AtomicReference<SocketAddress>()
        clientInbound.withConnection { connection -> sourceAddress.set(connection.address()) }
        return (sourceAddress.get() as InetSocketAddress).address.hostAddress
    }

    // The timeouts and optional proxySpec extensions are applied on top of the host, port and
    // event loops, reading proxy at the moment of the call.
    private fun createTcpClient(host: String, port: Int, handle: (NettyInbound, NettyOutbound) -> Publisher<Void>): TcpClient {
        val client = TcpClient.create().host(host).port(port).runOn(loopResources).handle(handle)
        val tcpClient = client.timeouts()
        return proxy?.let { tcpClient.proxySpec(it) } ?: tcpClient
    }

    // Answers with the status and then closes the connection
    private fun sendError(clientOutbound: NettyOutbound, connectionCloseSink: MonoSink<Void>, status: String = "400 Bad request") {
        // doFinally completes connectionCloseSink whether the write succeeds, fails or is
        // cancelled, so the client connection always closes after the status line.
        clientOutbound.sendString(Mono.just("HTTP/1.1 $status\r\n\r\n"), StandardCharsets.UTF_8)
            .then()
            .doFinally { connectionCloseSink.success() }
            .subscribe()
    }
}
