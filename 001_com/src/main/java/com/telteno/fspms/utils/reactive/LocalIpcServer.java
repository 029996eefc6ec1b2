/*
 * Runs a plain TCP control endpoint on the loopback address for local commands. The constructor
 * prepares a TcpServer on the injected LoopResources, bind starts it when a BindPortsEvent
 * arrives, and doStop disposes it. Each connection goes to handleStatusAndStop, which accumulates
 * incoming bytes in one composite buffer until a key line and a command line are complete,
 * compares the key with the IPC.KEY system property, and hands a match to perform. The connection
 * closes when connectionCloseSink succeeds; perform answers "status", runs a definitions update
 * from a package in isolated mode, or replies to "stop" and then exits the JVM.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.guts2.download.IsolatedModeCondition;
import com.telteno.common.guts2.updates.Guts2UpdatesStorage;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle;
import com.telteno.fspms.config.ServerMisconfigurationException;

import io.netty.buffer.CompositeByteBuf;
import io.netty.util.ByteProcessor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.reactivestreams.Publisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.scheduler.Schedulers;
import reactor.netty.ChannelBindException;
import reactor.netty.DisposableServer;
import reactor.netty.NettyInbound;
import reactor.netty.NettyOutbound;
import reactor.netty.resources.LoopResources;
import reactor.netty.tcp.TcpServer;

@Component
public class LocalIpcServer extends AbstractSmartLifecycle {

    private static final Logger logger = Log.getLogger(ClassExtensionsKt.thisClass());

    private final LoopResources loopResources;
    private final TcpServer serverBuilder;
    private final Guts2UpdatesStorage updatesStorage;
    private final CurrentEventLoop eventLoop;

    private DisposableServer server;

    public LocalIpcServer(LoopResources loopResources,
                          CurrentEventLoop eventLoop,
                          Guts2UpdatesStorage updatesStorage) {

        this.loopResources = loopResources;
        this.eventLoop = eventLoop;
        // The address supplier is evaluated at bind time; the port comes from the IPC.PORT system
        // property, default 8079, and the loopback address limits clients to the local host.
        serverBuilder = TcpServer.create()
                .addressSupplier(() -> new InetSocketAddress(
                        InetAddress.getLoopbackAddress(),
                        Integer.getInteger("IPC.PORT", 8079)))
                .handle(this::handleStatusAndStop)
                .runOn(loopResources);
        this.updatesStorage = updatesStorage;
    }

    /**
     * Unlike NettyHttpServer there is no busy-port fallback: a failed bind is logged and turned
     * into ServerMisconfigurationException.
     */
    @EventListener(BindPortsEvent.class)
    public void bind() {
        try {
            server = serverBuilder.bindNow(NettyHttpServer.BIND_TIMEOUT);
        } catch (ChannelBindException ex) {
            logger.info("Local IPC server failed to bind port", ex);
            throw new ServerMisconfigurationException();
        }

        InetSocketAddress address = server.address();
        String ipAddress = address.getAddress().getHostAddress();
        int port = address.getPort();
        // Used only for the log line, naming the native epoll or NIO transport preferred by the
        // loop resources.
        String ioImplementation = loopResources.preferNative() ? "native-epoll" : "nio";

        logger.info("Opened local IPC port at {}:{} ({})", ipAddress, port, ioImplementation);
    }

    @Override
    protected void doStop() {
        logger.info("Stopping...");
        // server stays null when bind never ran or failed, so there is then nothing to dispose.
        if (server != null) {
            server.disposeNow(NettyHttpServer.STOP_TIMEOUT);
        }
    }

    private Publisher<Void> handleStatusAndStop(NettyInbound nettyInbound, NettyOutbound nettyOutbound) {
        // Format: <key>\r\n<command>\r\n e.g. <key>\r\nstatus\r\n
        AtomicReference<CompositeByteBuf> holder = new AtomicReference<>();

        return Mono.create(connectionCloseSink ->
                nettyInbound.receive()
                        .retain()
                        .subscribe(buf -> {
                            // Chunks of one request may arrive in separate read events; each is
                            // appended to one composite buffer per connection, created on the
                            // first chunk and kept in holder because the lambda cannot reassign a
                            // local.
                            CompositeByteBuf content = holder.get();
                            if (content == null) {
                                content = buf.alloc().compositeBuffer();
                                holder.set(content);
                            }

                            // content buffer is shared between multiple read events
                            // and must be released manually
                            content.addComponent(true, buf);

                            // process the first line of the content

                            int oldReaderIndex = content.readerIndex();

                            // skip to the first non CRLF byte
                            int keyStartIndex = content.forEachByte(ByteProcessor.FIND_NON_CRLF);

                            // there is no key beginning yet
                            // means we are waiting for a new event
                            if (keyStartIndex == -1) {
                                // restore the reader index and wait for more data
                                content.readerIndex(oldReaderIndex);
                                return;
                            } else {
                                // forEachByte returns an absolute index, so moving the reader
                                // index there makes the next search start past the bytes already
                                // matched.
                                content.readerIndex(keyStartIndex);
                            }

                            // there is a key beginning already
                            // wait for the first CRLF

                            int keyEndIndex = content.forEachByte(ByteProcessor.FIND_CRLF);
                            // the end of the key is not given yet
                            // means we are waiting for a new event
                            if (keyEndIndex == -1) {
                                // Every incomplete step rewinds to oldReaderIndex, so the next
                                // chunk reparses the request from where it began.
                                content.readerIndex(oldReaderIndex);
                                return;
                            } else {
                                // The reader index now sits on the CR or LF ending the key;
                                // FIND_NON_CRLF skips any run of CR and LF, so a bare LF or blank
                                // lines between key and command are accepted too.
                                content.readerIndex(keyEndIndex);
                            }

                            // there is a key beginning and end already
                            // skip CRLF to the command first byte

                            int commandStartIndex = content.forEachByte(ByteProcessor.FIND_NON_CRLF);
                            // the beginning of the command is not given yet
                            // means we are waiting for a new event
                            if (commandStartIndex == -1) {
                                content.readerIndex(oldReaderIndex);
                                return;
                            } else {
                                content.readerIndex(commandStartIndex);
                            }

                            // there is a key and command beginning
                            // wait for command end marker CRLF

                            int commandEndIndex = content.forEachByte(ByteProcessor.FIND_CRLF);
                            // the end of the command is not given yet
                            // means we are waiting for a new event
                            if (commandEndIndex == -1) {
                                content.readerIndex(oldReaderIndex);
                                return;
                            } else {
                                // For the bytes abc\r\nstatus\r\n: keyStartIndex 0, keyEndIndex 3,
                                // commandStartIndex 5, commandEndIndex 11, giving the 3-byte key
                                // abc and the 6-byte command status.
                                content.readerIndex(commandEndIndex);
                            }

                            // we know the whole request at this point
                            // process it and return the response

                            String key = content.toString(keyStartIndex, keyEndIndex - keyStartIndex, Charset.defaultCharset());
                            // The property is read per request; when it is unset, equals(null) is
                            // false and every request is answered by closing the connection.
                            String secret = System.getProperty("IPC.KEY");
                            if (key.equals(secret)) {
                                String command = content.toString(commandStartIndex, commandEndIndex - commandStartIndex, Charset.defaultCharset());
                                perform(command, nettyOutbound, connectionCloseSink);
                            } else {
                                // A wrong key closes the connection without any reply.
                                connectionCloseSink.success();
                            }

                            // Releasing the composite also releases the retained chunks it holds
                            // as components.
                            content.release();
                        }));
    }

    private void perform(String command, NettyOutbound nettyOutbound, MonoSink<Void> connectionCloseSink) {
        // Commands are matched case-insensitively; a command matching no case sends no reply.
        switch (StringUtils.toLowerCase(command)) {
            case "status":
                // doFinally closes the connection whether the reply was sent or sending failed.
                nettyOutbound.sendString(Mono.just("OK\r\n"))
                        .then()
                        .doFinally(whatever -> connectionCloseSink.success())
                        .subscribe();
                break;
            case "update-definitions":
                // Outside isolated mode the Mono is empty, so no update runs and the connection
                // closes with nothing sent.
                Mono.justOrEmpty(IsolatedModeCondition.isIsolatedMode() ? Optional.of("OK") : Optional.empty())
                        .publishOn(Schedulers.elastic())
                        .filter(msg -> updatesStorage.updateFromPackage())
                        .publishOn(eventLoop.getScheduler())
                        .publish(msg -> {
                            // publish hands the single message to the send; an empty Mono sends
                            // nothing before doFinally closes the connection.
                            Mono<String> response = msg.map(s -> s + "\r\n");
                            return nettyOutbound.sendString(response).then();
                        })
                        .doFinally(whatever -> connectionCloseSink.success())
                        .subscribe();
                break;
            case "stop":
                // System.exit waits for shutdown hooks, so it runs on its own thread instead of
                // the event-loop thread handling this connection.
                Thread exitThread = new Thread(
                        () -> System.exit(0),
                        "Terminator waiting for shutdown hooks");
                nettyOutbound.sendString(Mono.just("Stopped\r\n"))
                        .then()
                        .doFinally(whatever -> {
                            connectionCloseSink.success();
                            logger.info("Stop command received");
                            // The exit thread starts only after the reply finished or failed, so
                            // the client normally receives Stopped first.
                            exitThread.start();
                        })
                        .subscribe();
                break;
        }
    }
}
