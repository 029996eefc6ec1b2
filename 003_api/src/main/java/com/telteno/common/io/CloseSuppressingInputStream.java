package com.telteno.common.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Leaves the wrapped stream open when closed, e.g. to hand an entry stream of an archive to code
 * that closes what it reads.
 */
public class CloseSuppressingInputStream extends FilterInputStream {

    public CloseSuppressingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // the wrapped stream stays open
    }
}
