package com.telteno.common.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that is also an output stream. {@link #getBytes()} exposes the internal
 * array, valid up to {@link #getSize()}. Access is synchronized, so one thread may write while
 * another reads.
 */
public class ByteArray extends OutputStream {

    private byte[] bytes;
    private int size;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int initialCapacity) {
        bytes = new byte[initialCapacity];
    }

    public ByteArray(byte[] content) {
        // The clone means later changes to the caller's array do not reach the buffer.
        bytes = content.clone();
        size = content.length;
    }

    public ByteArray(String content) {
        this(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream; the stream is not closed.
     */
    public ByteArray(InputStream in) throws IOException {
        this(8192);
        addAllStreamBytes(in);
    }

    public synchronized ByteArray addBytes(byte[] b) {
        return addBytes(b, 0, b.length);
    }

    public synchronized ByteArray addBytes(byte[] b, int offset, int length) {
        // Growing first keeps arraycopy inside the array.
        ensureCapacity(size + length);
        System.arraycopy(b, offset, bytes, size, length);
        size += length;
        return this;
    }

    /**
     * The copy is taken under the other buffer's lock and released before this one is locked, so
     * the two locks are never held together. Appending a buffer to itself works because the copy
     * is taken first.
     */
    public ByteArray addBytes(ByteArray other) {
        byte[] copy = other.getBytesCopy();
        return addBytes(copy, 0, copy.length);
    }

    /**
     * Appends everything up to the end of the stream; the stream is not closed.
     */
    public void addAllStreamBytes(InputStream in) throws IOException {
        addAllStreamBytes(in, 8192);
    }

    /**
     * Each chunk is appended under its own lock, so a reader may see the stream partly read.
     */
    public void addAllStreamBytes(InputStream in, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = in.read(buffer)) != -1) {
            addBytes(buffer, 0, read);
        }
    }

    @Override
    public synchronized void write(int b) {
        ensureCapacity(size + 1);
        bytes[size++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int offset, int length) {
        addBytes(b, offset, length);
    }

    public OutputStream getOutputStream() {
        return this;
    }

    /**
     * A stream over the content at the time of the call.
     */
    public synchronized InputStream getInputStream() {
        // The stream reads a copy, so later writes or clear() do not change it.
        return new ByteArrayInputStream(Arrays.copyOf(bytes, size));
    }

    /**
     * The internal array; only the first {@link #getSize()} bytes are content.
     */
    public synchronized byte[] getBytes() {
        // Growth replaces the array, so an array returned earlier stops seeing later writes. After
        // clear() it still holds the old bytes.
        return bytes;
    }

    public synchronized byte[] getBytesCopy() {
        return Arrays.copyOf(bytes, size);
    }

    public synchronized int getSize() {
        return size;
    }

    public synchronized void clear() {
        // Capacity is kept. The old bytes stay in the array until later writes overwrite them.
        size = 0;
    }

    /**
     * The position of the first occurrence of the pattern, or -1.
     */
    public synchronized int indexOf(byte[] pattern) {
        outer:
        for (int i = 0; i <= size - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public synchronized String toAsciiString() {
        // Bytes above 127 are not ASCII and decode to replacement characters.
        return new String(bytes, 0, size, StandardCharsets.US_ASCII);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > bytes.length) {
            // The array at least doubles, with a minimum of 16, so single-byte writes copy rarely.
            // Writing the 257th byte into 256 grows the array to 512.
            bytes = Arrays.copyOf(bytes, Math.max(capacity, Math.max(bytes.length * 2, 16)));
        }
    }
}
