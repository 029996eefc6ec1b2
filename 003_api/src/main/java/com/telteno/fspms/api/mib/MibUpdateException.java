package com.telteno.fspms.api.mib;

/**
 * Thrown when a MIB file cannot be imported: it is unreadable, invalid or of an unsupported
 * product.
 */
public class MibUpdateException extends Exception {
    /**
     * Keep this value so serialized instances stay readable after compatible changes.
     */
    private static final long serialVersionUID = -5147468452604627313L;

    public MibUpdateException(String message) {
        super(message);
    }

    public MibUpdateException(Throwable cause) {
        super(cause);
    }
}
