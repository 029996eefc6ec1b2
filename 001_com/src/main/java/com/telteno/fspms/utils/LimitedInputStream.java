package com.telteno.fspms.utils;

import com.telteno.common.io.IOUtils;
import com.telteno.fspms.hostinterface.exceptions.TooBigUploadException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter {@link InputStream} limiting the amount of bytes readable from the underlying stream.
 * <p>
 * Reading once the limit is used up throws {@link TooBigUploadException}; the greedy variant first drains
 * the rest of the underlying stream.
 */
public final class LimitedInputStream extends FilterInputStream {

    private long left; // bytes still allowed to be read
    private final boolean greedy; // drain the underlying stream before failing

    public static LimitedInputStream lazyLimitedInputStream(final InputStream in, final long limit) {
        return new LimitedInputStream(in, limit, false);
    }

    public static LimitedInputStream greedyLimitedInputStream(final InputStream in, final long limit) {
        return new LimitedInputStream(in, limit, true);
    }

    private LimitedInputStream(final InputStream in, final long limit, final boolean greedy) {
        super(in);
        left = limit;
        this.greedy = greedy;
    }

    @Override
    public int read() throws IOException {
        // The limit is only checked before a read, so a read that uses up exactly the limit
        // succeeds and the next read throws.
        checkLimit();
        final int result = super.read();
        if (result != -1) {
            left--;
        }
        return result;
    }

    @Override
    public int read(final byte[] b, final int off, int len) throws IOException {
        checkLimit();
        // Clamps the request so one call cannot go past the limit; with left = 3 and len = 10, at
        // most 3 bytes are read.
        len = (int)Math.min(len, left);
        final int result = super.read(b, off, len);
        if (result != -1) {
            left -= result;
        }
        return result;
    }

    /**
     * Greedy mode drains the remaining input first, for example so the sender can finish writing
     * before it gets the error.
     */
    private void checkLimit() throws TooBigUploadException {
        if (left == 0) {
            consumeIfNeeded();
            throw TooBigUploadException.tooBigUploadException();
        }
    }

    private void consumeIfNeeded() {
        if (greedy) {
            try {
                // Drain failures are ignored so the size error is always the one thrown.
                IOUtils.consumeStreamContent(in);
            } catch (final IOException ignored) { }
        }
    }

}
