/*
 * Tees a stream: each successful read hands the bytes to the caller and writes them to the copy
 * stream in the order they were read. Skipping is done by reading, so the copy misses nothing.
 */
package com.telteno.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes every byte read from the wrapped stream to the given output stream as well.
 */
public class CopyingInputStream extends FilterInputStream {

    private final OutputStream copy;

    public CopyingInputStream(InputStream in, OutputStream copy) {
        super(in);
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        // Only a positive count is copied; -1 at end of stream and 0 from a zero-length request
        // write nothing.
        if (read > 0) {
            copy.write(b, off, read);
        }
        return read;
    }

    /**
     * Skipped bytes are read, so they are copied too.
     */
    @Override
    public long skip(long n) throws IOException {
        // The buffer is capped at 8192 bytes, so n = 20000 takes reads of 8192, 8192 and 3616.
        byte[] buffer = new byte[(int) Math.min(n, 8192)];
        long skipped = 0;
        while (skipped < n) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            // Reaching the end stops early, so the count returned can be less than n.
            if (read == -1) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Reported as unsupported because a reset would make reread bytes be copied a second time.
        return false;
    }
}
