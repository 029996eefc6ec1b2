/*
 * Streams a file as a Flux of DataBuffers read through an AsynchronousFileChannel, with one read
 * in flight at a time and only while downstream demand remains. readFile wraps read in Flux.using,
 * which opens the channel, and Flux.create registers a FileRead as the sink's request and dispose
 * listener and as the channel's completion handler. Callbacks hop onto the given scheduler, where
 * they emit the buffer, advance position, decrement requested and start the next read. The fields
 * requested, readInProgress and canceled are shared by request, cancel and the callbacks. The
 * channel is closed by cancel when idle, or by a callback at end of file, on failure, or after a
 * cancel during a read.
 */
package com.telteno.fspms.utils.reactive;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.PooledDataBuffer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Scheduler;

public final class FileRead implements CompletionHandler<Integer, DataBuffer> {

    /**
     * Each read allocates a buffer of this capacity, so an emitted buffer holds at most 16 KiB; a
     * 40 KiB file read in full buffers is requested at offsets 0, 16384 and 32768.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Given to limitRate, so the demand reaching request comes in small bounded amounts instead of
     * Long.MAX_VALUE, which request rejects.
     */
    private static final int DEFAULT_FILE_PREFETCH = 4;

    private final AsynchronousFileChannel channel;
    private final Scheduler eventLoop;
    private final FluxSink<DataBuffer> sink;
    /**
     * File offset of the next read; starts at startFrom and grows by each read's byte count.
     */
    private long position;
    /**
     * Outstanding downstream demand in buffers, raised by request and lowered once per emitted
     * buffer.
     */
    private long requested = 0;
    /**
     * True while a channel read or its callback is pending; request and cancel check it so that
     * only one read runs and the channel stays open under a pending read.
     */
    private boolean readInProgress = false;
    private boolean canceled = false;

    public static Flux<DataBuffer> readFile(Path path, Scheduler eventLoop) {
        return readFile(path, 0, eventLoop);
    }

    public static Flux<DataBuffer> readFile(Path path, long startFrom, Scheduler eventLoop) {
        // Pooled buffers dropped by the operators, for example ones queued in limitRate when the
        // subscriber cancels, are released here.
        return read(path, startFrom, eventLoop)
                .limitRate(DEFAULT_FILE_PREFETCH)
                .doOnDiscard(
                        PooledDataBuffer.class,
                        DataBufferUtils.releaseConsumer());
    }

    private static Flux<DataBuffer> read(Path path, long position, Scheduler eventLoop) {
        // The cleanup lambda does nothing; closing is done by closeChannel inside the handler.
        return Flux.using(
                () -> AsynchronousFileChannel.open(path, StandardOpenOption.READ),
                channel ->
                        Flux.create(
                                sink -> new FileRead(channel, eventLoop, sink, position),
                                FluxSink.OverflowStrategy.ERROR),
                channel -> {});
    }

    private FileRead(
            AsynchronousFileChannel channel,
            Scheduler eventLoop,
            FluxSink<DataBuffer> sink,
            long position) {
        this.channel = channel;
        this.eventLoop = eventLoop;
        this.sink = sink;
        this.position = position;
        this.sink.onDispose(this::cancel);
        this.sink.onRequest(this::request);
    }

    private void request(long n) {
        // Adding Long.MAX_VALUE, Reactor's marker for unbounded demand, to requested would
        // overflow it.
        if (n == Long.MAX_VALUE) {
            throw new IllegalArgumentException("Unbound demand is not supported");
        }

        if (canceled) {
            return;
        }

        requested += n;

        // A pending read chains the next one from completed, so a new read starts only when idle.
        if (!readInProgress) {
            read();
        }
    }

    private void cancel() {
        canceled = true;

        // With a read pending, completed or failed sees canceled and closes the channel after the
        // read ends.
        if (!readInProgress) {
            closeChannel();
        }
    }

    private void read() {
        DataBuffer dataBuffer = com.telteno.commons.java.spring.reactive.DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer(
                BUFFER_SIZE);
        // The ByteBuffer view spans the whole capacity so the channel fills the DataBuffer's own
        // memory; the DataBuffer rides along as the callback attachment.
        ByteBuffer byteBuffer = dataBuffer.asByteBuffer(
                0,
                dataBuffer.capacity());

        channel.read(byteBuffer, position, dataBuffer, this);

        readInProgress = true;
    }

    @Override
    public void completed(Integer bytesRead, DataBuffer dataBuffer) {
        // Channel callbacks run on a channel thread; scheduling onto eventLoop moves state changes
        // and sink signals there.
        eventLoop.schedule(() -> {
            if (canceled) {
                DataBufferUtils.release(dataBuffer);

                closeChannel();

                readInProgress = false;
            } else if (bytesRead == -1) {
                DataBufferUtils.release(dataBuffer);

                closeChannel();

                readInProgress = false;

                sink.complete();
            } else {
                // The read filled bytes from index 0, so a write position of bytesRead exposes
                // exactly those bytes.
                dataBuffer.writePosition(bytesRead);

                sink.next(dataBuffer);

                // Emitting can trigger a cancel synchronously, so canceled is checked again before
                // chaining.
                if (canceled) {
                    readInProgress = false;

                    closeChannel();
                } else {
                    position += bytesRead;
                    // With requested at 3, this emission leaves 2 and another read starts; at 0
                    // the handler idles until request adds demand.
                    requested--;

                    if (requested > 0) {
                        read();
                    } else {
                        readInProgress = false;
                    }
                }
            }
        });
    }

    @Override
    public void failed(Throwable throwable, DataBuffer dataBuffer) {
        eventLoop.schedule(() -> {
            DataBufferUtils.release(dataBuffer);

            closeChannel();

            readInProgress = false;

            // Only the first failure reaches the sink, and marking canceled makes request ignore
            // later demand.
            if (!canceled) {
                canceled = true;
                sink.error(throwable);
            }
        });
    }

    private void closeChannel() {
        // The isOpen check lets several paths call this without closing twice.
        if (channel.isOpen()) {
            try {
                channel.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
