package com.telteno.fspms.api.adrules;

/**
 * Thrown when a AD Rule failed to execute.
 */
public class RuleExecutionException extends RuntimeException {
    /**
     * Either a plain message or a wrapped cause is given, never both.
     */
    private static final long serialVersionUID = -8413878576667205236L;

    public RuleExecutionException(String message) {
        super(message);
    }

    public RuleExecutionException(Throwable cause) {
        super(cause);
    }
}
