package com.telteno.common.io;

public final class ClosingUtils {

    private ClosingUtils() {
    }

    /**
     * Closes the resource ignoring any exception; null is ignored.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // closing errors are of no interest to the caller
            }
        }
    }
}
