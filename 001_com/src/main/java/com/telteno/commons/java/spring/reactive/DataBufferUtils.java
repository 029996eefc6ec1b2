package com.telteno.commons.java.spring.reactive;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import reactor.core.publisher.Flux;

/**
 * DataBuffer helpers. The conversions to bytes or text consume and release their argument.
 */
public final class DataBufferUtils {

    /**
     * Netty's default (pooled) allocator, the same one the Netty server uses.
     */
    public static final NettyDataBufferFactory DEFAULT_DATA_BUFFER_FACTORY =
            new NettyDataBufferFactory(ByteBufAllocator.DEFAULT);

    /**
     * Reads the readable bytes as UTF-8 and releases the buffer.
     */
    public static String dataBufferToString(DataBuffer dataBuffer) {
        return new String(dataBufferToBytes(dataBuffer), StandardCharsets.UTF_8);
    }

    /**
     * Copies the readable bytes and releases the buffer.
     */
    public static byte[] dataBufferToBytes(DataBuffer dataBuffer) {
        try {
            // Sized from the readable count before reading, since read moves the read position.
            byte[] bytes = new byte[dataBuffer.readableByteCount()];
            dataBuffer.read(bytes);
            return bytes;
        } finally {
            // In finally, so the buffer is released even when reading fails; the caller must not
            // use it afterwards.
            org.springframework.core.io.buffer.DataBufferUtils.release(dataBuffer);
        }
    }

    /**
     * UTF-8 encodes the text into a new buffer of the default factory.
     */
    public static DataBuffer stringToDataBuffer(String text) {
        // getBytes returns a new array, so the wrapped buffer shares its bytes with nothing else.
        return DEFAULT_DATA_BUFFER_FACTORY.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the readable bytes (without moving the reader index) and releases the buffer.
     */
    public static byte[] byteBufToBytes(ByteBuf byteBuf) {
        try {
            // Copies the readable bytes; the reader index is not moved.
            return ByteBufUtil.getBytes(byteBuf);
        } finally {
            // Consumes the caller's reference; the buffer must not be touched after this.
            byteBuf.release();
        }
    }

    /**
     * Passes on at most maxSize bytes and then cancels the source; the last buffer is sliced to
     * fit.
     */
    public static Flux<DataBuffer> truncate(Publisher<? extends DataBuffer> publisher, long maxSize) {
        // Unlike limit, going over maxSize is not an error here; the excess is cut off.
        return org.springframework.core.io.buffer.DataBufferUtils.takeUntilByteCount(publisher, maxSize);
    }

    /**
     * Passes the buffers on unchanged, but fails with the supplied exception (releasing the
     * current buffer) as soon as more than maxSize bytes have arrived. The count starts anew for
     * every subscription.
     */
    public static Flux<DataBuffer> limit(Publisher<? extends DataBuffer> publisher, long maxSize,
                                         Supplier<? extends Throwable> exceptionSupplier) {
        return Flux.defer(() -> {
            // Created inside defer so each subscription counts from zero; a shared counter would
            // carry bytes over into a resubscription.
            AtomicLong byteCount = new AtomicLong();
            return Flux.<DataBuffer>from(publisher).handle((dataBuffer, sink) -> {
                // Example with maxSize 10: buffers of 6 and 4 bytes pass (total 10), a further
                // buffer of 1 makes 11 and fails.
                if (byteCount.addAndGet(dataBuffer.readableByteCount()) > maxSize) {
                    // Released here because this buffer is neither passed on nor owned by anyone
                    // else any more.
                    org.springframework.core.io.buffer.DataBufferUtils.release(dataBuffer);
                    sink.error(exceptionSupplier.get());
                } else {
                    sink.next(dataBuffer);
                }
            });
        });
    }

    public static Consumer<DataBuffer> releaseConsumer() {
        // Releases pooled buffers and ignores others, e.g. for doOnDiscard.
        return org.springframework.core.io.buffer.DataBufferUtils.releaseConsumer();
    }

    private DataBufferUtils() {
    }
}
