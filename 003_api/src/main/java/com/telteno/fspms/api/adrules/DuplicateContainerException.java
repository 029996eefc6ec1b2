package com.telteno.fspms.api.adrules;

/**
 * Thrown when another {@link AdRule} already exist with the same source container
 */
public class DuplicateContainerException extends RuntimeException {
    /**
     * Thrown with no message; the cause is implied by the type alone.
     */
    private static final long serialVersionUID = 2867548928608003784L;
}
