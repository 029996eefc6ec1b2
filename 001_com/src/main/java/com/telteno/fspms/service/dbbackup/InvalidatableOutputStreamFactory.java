package com.telteno.fspms.service.dbbackup;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/***
 * Remote controllable {@link OutputStream} factory.
 * When factory is invalidated, writes to all its created streams fail with {@link InvalidatedException}
 */
public final class InvalidatableOutputStreamFactory {

    /** Volatile, since invalidated is checked and changed from different threads */
    private volatile boolean invalidated = false;

    /**
     * Only write calls are checked. flush and close still reach the wrapped stream after
     * invalidation.
     */
    public OutputStream create(OutputStream out) {
        return new FilterOutputStream(out) {

            public void write(int b) throws IOException {
                checkInvalidation();
                out.write(b);
            }

            // Overridden so block writes also go straight to the wrapped stream, instead of
            // FilterOutputStream's default of one call per byte.
            public void write(byte[] b, int off, int len) throws IOException {
                checkInvalidation();
                out.write(b, off, len);
            }

        };
    }

    private void checkInvalidation() throws InvalidatedException {
        if (invalidated) {
            throw new InvalidatedException();
        }
    }

    /**
     * Invalidation is one-way. Once set it is never cleared, so every stream from this factory
     * fails from then on.
     */
    public void invalidate() {
        invalidated = true;
    }

    public static final class InvalidatedException extends IOException {
        private static final long serialVersionUID = 4175948591067997925L;
    }

}
