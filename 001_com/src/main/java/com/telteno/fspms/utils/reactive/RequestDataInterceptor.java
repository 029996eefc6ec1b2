/*
 * A Netty duplex handler, one per request, that counts readable bytes in ByteBuf and ByteBufHolder
 * messages in both directions. The counts are kept as exact totals and also fed to traffic
 * counters. While request dumping is enabled it copies inbound bytes into a buffer. Builder holds
 * the shared counters; build increments the request counter and the constructor attaches the new
 * handler to the connection. NettyNcsaRequestLog finds the handler by class in the pipeline and
 * reads its totals and content.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.io.ByteArray;
import com.telteno.common.lang.StringUtils;
import com.telteno.commons.java.spring.reactive.DataBufferUtils;

import io.micrometer.core.instrument.Counter;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import reactor.netty.Connection;

public final class RequestDataInterceptor extends ChannelDuplexHandler {

    /**
     * Per message, not per request: a 100-byte chunk is added to the exact total but not to the
     * metric, while a 300-byte chunk adds 300 to both.
     */
    private static final int MIN_TRAFFIC_TO_DISPLAY = 256;

    /**
     * Null when no handler of this class is in the pipeline.
     */
    static RequestDataInterceptor getRequestDataInterceptor(Connection conn) {
        return conn.channel().pipeline().get(RequestDataInterceptor.class);
    }

    private long inboundByteCount = 0L;
    private long outboundByteCount = 0L;
    private final Counter inboundTraffic;
    private final Counter outboundTraffic;
    private final ByteArray content = new ByteArray();

    private RequestDataInterceptor(Connection conn, Counter inboundTraffic, Counter outboundTraffic) {
        // Registers itself as a side effect of construction, so build's return value does not need
        // to be kept.
        conn.addHandler(this);
        this.inboundTraffic = inboundTraffic;
        this.outboundTraffic = outboundTraffic;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Counting and copying happen before the message is passed on, because later handlers may
        // read or release the buffer.
        ifContent(msg, this::increaseInbound);
        readIfContent(msg, this::addContent);
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Outbound messages are only counted; their bytes are never captured.
        ifContent(msg, this::increaseOutbound);
        super.write(ctx, msg, promise);
    }

    private void increaseInbound(int contentBytes) {
        inboundByteCount += contentBytes;
        increaseEventCounter(inboundTraffic, contentBytes);
    }

    private void addContent(byte[] bytes) {
        content.addBytes(bytes);
    }

    private void increaseOutbound(int contentBytes) {
        outboundByteCount += contentBytes;
        increaseEventCounter(outboundTraffic, contentBytes);
    }

    private void increaseEventCounter(Counter counter, int value) {
        // Transfers smaller than MIN_TRAFFIC_TO_DISPLAY are not counted in the traffic metrics
        if (value >= MIN_TRAFFIC_TO_DISPLAY) {
            counter.increment(value);
        }
    }

    /**
     * Messages that are neither ByteBuf nor ByteBufHolder, such as header-only HTTP objects, are
     * not counted.
     */
    private void ifContent(Object msg, IntConsumer readableBytesTarget) {
        ByteBuf byteBuf = null;
        if (msg instanceof ByteBuf) {
            byteBuf = (ByteBuf) msg;
        } else if (msg instanceof ByteBufHolder) {
            byteBuf = ((ByteBufHolder) msg).content();
        }

        if (byteBuf != null) {
            readableBytesTarget.accept(byteBuf.readableBytes());
        }
    }

    private void readIfContent(Object msg, Consumer<byte[]> dataTarget) {
        if (!NettyNcsaRequestLog.isRequestDumpEnabled()) {
            return;
        }

        ByteBuf byteBuf = null;
        if (msg instanceof ByteBuf) {
            byteBuf = (ByteBuf) msg;
        } else if (msg instanceof ByteBufHolder) {
            byteBuf = ((ByteBufHolder) msg).content();
        }

        if (byteBuf != null) {
            // A retained duplicate has its own reader index, so reading it leaves the original
            // buffer's position unchanged for later handlers.
            ByteBuf duplicate = byteBuf.retainedDuplicate();
            byte[] bytes = DataBufferUtils.byteBufToBytes(duplicate);
            dataTarget.accept(bytes);
        }
    }

    long getInboundByteCount() {
        return inboundByteCount;
    }

    long getOutboundByteCount() {
        return outboundByteCount;
    }

    /**
     * Decodes everything captured so far as UTF-8; an I/O failure is rethrown unchecked.
     */
    String getContentString() {
        try {
            return StringUtils.getUtf8String(new ByteArray(content.getInputStream()).getBytes()).toString();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * All three counters start null and must be set before build: build increments requestCounter,
     * and the interceptor increments the traffic counters.
     */
    public static final class Builder {

        public static Builder requestDataCounter() {
            return new Builder();
        }

        private Counter inboundTraffic;
        private Counter outboundTraffic;
        private Counter requestCounter;

        private Builder() {
        }

        public Builder inboundTraffic(Counter inboundTraffic) {
            this.inboundTraffic = inboundTraffic;
            return this;
        }

        public Builder outboundTraffic(Counter outboundTraffic) {
            this.outboundTraffic = outboundTraffic;
            return this;
        }

        public Builder requestCounter(Counter requestCounter) {
            this.requestCounter = requestCounter;
            return this;
        }

        public RequestDataInterceptor build(Connection conn) {
            requestCounter.increment();
            return new RequestDataInterceptor(conn, inboundTraffic, outboundTraffic);
        }
    }

}
