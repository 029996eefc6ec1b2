package com.telteno.fspm.policy.file;

/**
 * Thrown when policy file content does not have the policy file format.
 */
public class PolicyFileParsingException extends Exception {
    private static final long serialVersionUID = 5032671983206413452L;

    public PolicyFileParsingException(String message) {
        super(message);
    }
}
