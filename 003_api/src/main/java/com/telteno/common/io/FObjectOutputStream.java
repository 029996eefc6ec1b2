package com.telteno.common.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Object output stream that can complete its output without closing the underlying stream.
 */
public class FObjectOutputStream extends ObjectOutputStream {

    public FObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /**
     * Writes out everything buffered; the underlying stream stays open.
     */
    public void finish() throws IOException {
        // flush() writes out the buffered block data and flushes the underlying stream without
        // closing it, unlike close().
        flush();
    }
}
