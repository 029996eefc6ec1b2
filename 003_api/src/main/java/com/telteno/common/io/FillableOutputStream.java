package com.telteno.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * An output stream whose content is read back by the subclass: the bytes written are collected,
 * and {@link #close()} passes them to {@link #fillFrom(InputStream)}. Closing without anything
 * written does not call fillFrom.
 */
public abstract class FillableOutputStream extends OutputStream {

    /**
     * The field is not final because fillFrom replaces the buffer.
     */
    private ByteArray content = new ByteArray();

    @Override
    public void write(int b) {
        content.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        content.write(b, off, len);
    }

    /**
     * Reads the content; overriding methods call this first. The collected bytes are dropped, so
     * the stream can be filled again.
     */
    public void fillFrom(InputStream in) throws IOException {
        // An override that does not call this keeps the bytes, so a second close() fills again
        // from the same content.
        content = new ByteArray();
    }

    @Override
    public void close() {
        // When nothing was written, close() does not call fillFrom.
        if (content.getSize() > 0) {
            try {
                fillFrom(content.getInputStream());
            } catch (IOException e) {
                // This close() declares no IOException, so a read error leaves as
                // UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
    }
}
