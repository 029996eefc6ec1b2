package com.telteno.common.lang;

/**
 * Base class of the unchecked exceptions; carries a separate message for the user.
 */
public class FRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String localizedMessage;

    public FRuntimeException(String message, String localizedMessage) {
        super(message);
        // Null is allowed. Throwable.toString also uses getLocalizedMessage, so logs show the user
        // text when one is given.
        this.localizedMessage = localizedMessage;
    }

    /**
     * The localized message given to the constructor, or the plain message when there is none.
     */
    @Override
    public String getLocalizedMessage() {
        return localizedMessage != null ? localizedMessage : getMessage();
    }
}
