package com.telteno.common.util.jar;

/**
 * A signed jar does not verify: bad signature, changed or unsigned entries, malformed signature
 * files.
 */
public class JarVerificationException extends Exception {

    /**
     * Fixed, so that serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public JarVerificationException(String message) {
        super(message);
    }

    public JarVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
