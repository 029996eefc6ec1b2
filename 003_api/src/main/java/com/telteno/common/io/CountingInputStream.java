package com.telteno.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read (or skipped) through it.
 */
public class CountingInputStream extends FilterInputStream {

    private long readBytesCount;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            readBytesCount++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // read(byte[]) of FilterInputStream comes through here, so such reads are counted once.
        int read = super.read(b, off, len);
        if (read > 0) {
            readBytesCount += read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes bypass read but still count, so the count is a position in the stream.
        long skipped = super.skip(n);
        readBytesCount += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    public long getReadBytesCount() {
        return readBytesCount;
    }
}
