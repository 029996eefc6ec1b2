package com.telteno.fspm.policy.file;

/**
 * Thrown when a policy file cannot be written: a value does not fit its type or the file cannot
 * be signed.
 */
public class PolicyFileGenerationException extends Exception {
    /**
     * A fixed serial version, so serialized instances stay readable when the class is rebuilt.
     */
    private static final long serialVersionUID = -7764110395370291706L;

    public PolicyFileGenerationException(String message) {
        super(message);
    }

    public PolicyFileGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
