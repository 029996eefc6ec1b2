/*
 * Collects written content into a list of fixed-size chunks allocated from a DataBufferFactory and
 * later emits them as a Flux. Every write overload ends in write(byte) or write(byte[], int, int),
 * which ask writableChunk for the last chunk; writableChunk allocates a new one whenever the last
 * is full. The chunk list is the only content state: toFlux moves it out, release frees it, and
 * the count methods sum over it. Every read or positioning method throws.
 */
package com.telteno.commons.java.spring.reactive;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.PooledDataBuffer;
import reactor.core.publisher.Flux;

/**
 * Write-only buffer that stores what is written in chunks of a fixed size allocated from the
 * factory, so large content is never held in one buffer. The chunks are taken out with toFlux();
 * release() frees chunks not taken. Reading and positioning are not supported.
 */
public class SplittingDataBuffer implements PooledDataBuffer {

    private final DataBufferFactory factory;
    private final int chunkSize;
    /**
     * Chunks are kept in write order, and only the last one can have free space, since a new chunk
     * is added only when the last has none.
     */
    private final List<DataBuffer> chunks = new ArrayList<>();
    /**
     * Set by release and reported by isAllocated; it is never cleared.
     */
    private boolean released;

    public SplittingDataBuffer(DataBufferFactory factory, int chunkSize) {
        this.factory = factory;
        this.chunkSize = chunkSize;
    }

    /**
     * Hands the written chunks over, in order: the subscriber must release them, and this buffer
     * is empty afterwards.
     */
    public Flux<DataBuffer> toFlux() {
        // Copying before clearing hands ownership to the Flux: a later write starts a fresh chunk
        // instead of appending to one already emitted, and a later release does not free buffers
        // the subscriber holds.
        List<DataBuffer> written = new ArrayList<>(chunks);
        chunks.clear();
        // The discard hook releases chunks that Reactor drops without emitting, such as those
        // still unsent when the subscriber cancels.
        return Flux.fromIterable(written).doOnDiscard(DataBuffer.class, DataBufferUtils::release);
    }

    @Override
    public DataBuffer write(byte b) {
        writableChunk().write(b);
        return this;
    }

    @Override
    public DataBuffer write(byte[] source) {
        return write(source, 0, source.length);
    }

    @Override
    public DataBuffer write(byte[] source, int offset, int length) {
        while (length > 0) {
            DataBuffer chunk = writableChunk();
            // Each pass fills what fits in the current chunk; e.g. with chunkSize 4, one byte
            // already in the chunk and 10 bytes written, 3 go into it, 4 into a new chunk and 3
            // into a third.
            int n = Math.min(length, chunk.writableByteCount());
            chunk.write(source, offset, n);
            offset += n;
            length -= n;
        }
        return this;
    }

    /**
     * Copies the readable bytes of the buffers, which are left unchanged.
     */
    @Override
    public DataBuffer write(DataBuffer... buffers) {
        for (DataBuffer buffer : buffers) {
            // The view from asByteBuffer is passed on, and the ByteBuffer overload reads only a
            // duplicate of it.
            write(buffer.asByteBuffer());
        }
        return this;
    }

    /**
     * Copies the remaining bytes of the buffers, whose positions are left unchanged.
     */
    @Override
    public DataBuffer write(ByteBuffer... buffers) {
        for (ByteBuffer buffer : buffers) {
            byte[] bytes = new byte[buffer.remaining()];
            // duplicate shares content but has its own position, so get fills the array without
            // moving the caller's buffer.
            buffer.duplicate().get(bytes);
            write(bytes);
        }
        return this;
    }

    @Override
    public DataBuffer write(CharSequence charSequence, Charset charset) {
        return write(charSequence.toString().getBytes(charset));
    }

    @Override
    public OutputStream asOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                // OutputStream.write(int) carries the byte in the low eight bits, which the cast
                // keeps.
                SplittingDataBuffer.this.write((byte) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                SplittingDataBuffer.this.write(b, off, len);
            }
        };
    }

    @Override
    public DataBufferFactory factory() {
        return factory;
    }

    @Override
    public int readableByteCount() {
        // Counts the bytes written and not yet handed out by toFlux; e.g. 10 bytes in chunks of 4
        // give 4 + 4 + 2 = 10.
        return chunks.stream().mapToInt(DataBuffer::readableByteCount).sum();
    }

    /**
     * Space left in the current chunk; a new chunk is added when it is full.
     */
    @Override
    public int writableByteCount() {
        // Before the first write there is no chunk, so this reports 0 although the next write will
        // allocate one.
        return chunks.isEmpty() ? 0 : chunks.get(chunks.size() - 1).writableByteCount();
    }

    @Override
    public int capacity() {
        // Grows in steps of the chunk capacity as chunks are added; e.g. three chunks of 4 give
        // 12.
        return chunks.stream().mapToInt(DataBuffer::capacity).sum();
    }

    @Override
    public boolean isAllocated() {
        return !released;
    }

    @Override
    public PooledDataBuffer retain() {
        chunks.forEach(DataBufferUtils::retain);
        return this;
    }

    @Override
    public boolean release() {
        // Frees only chunks not yet moved out by toFlux, since toFlux empties the list; the result
        // is true whatever the chunks' reference counts are.
        chunks.forEach(DataBufferUtils::release);
        chunks.clear();
        released = true;
        return true;
    }

    private DataBuffer writableChunk() {
        DataBuffer last = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
        // Chunks are allocated lazily, on the first write and whenever the last chunk has no space
        // left, so no empty chunk is created ahead of need.
        if (last == null || last.writableByteCount() == 0) {
            last = factory.allocateBuffer(chunkSize);
            chunks.add(last);
        }
        return last;
    }

    /**
     * One shared exception for each read and positioning method below, pointing callers to toFlux.
     */
    private static UnsupportedOperationException writeOnly() {
        return new UnsupportedOperationException("SplittingDataBuffer is write-only; read its chunks through toFlux()");
    }

    @Override
    public int indexOf(IntPredicate predicate, int fromIndex) {
        throw writeOnly();
    }

    @Override
    public int lastIndexOf(IntPredicate predicate, int fromIndex) {
        throw writeOnly();
    }

    @Override
    public DataBuffer capacity(int capacity) {
        throw writeOnly();
    }

    @Override
    public int readPosition() {
        throw writeOnly();
    }

    @Override
    public DataBuffer readPosition(int readPosition) {
        throw writeOnly();
    }

    @Override
    public int writePosition() {
        throw writeOnly();
    }

    @Override
    public DataBuffer writePosition(int writePosition) {
        throw writeOnly();
    }

    @Override
    public byte getByte(int index) {
        throw writeOnly();
    }

    @Override
    public byte read() {
        throw writeOnly();
    }

    @Override
    public DataBuffer read(byte[] destination) {
        throw writeOnly();
    }

    @Override
    public DataBuffer read(byte[] destination, int offset, int length) {
        throw writeOnly();
    }

    @Override
    public DataBuffer slice(int index, int length) {
        throw writeOnly();
    }

    @Override
    public ByteBuffer asByteBuffer() {
        throw writeOnly();
    }

    @Override
    public ByteBuffer asByteBuffer(int index, int length) {
        throw writeOnly();
    }

    @Override
    public InputStream asInputStream() {
        throw writeOnly();
    }

    @Override
    public InputStream asInputStream(boolean releaseOnClose) {
        throw writeOnly();
    }

    @Override
    public String toString(int index, int length, Charset charset) {
        throw writeOnly();
    }
}
