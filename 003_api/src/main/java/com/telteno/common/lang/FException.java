package com.telteno.common.lang;

/**
 * Base class of the checked exceptions.
 */
public class FException extends Exception {

    /**
     * Fixed so serialized instances stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public FException() {
    }

    public FException(String message) {
        super(message);
    }

    public FException(Throwable cause) {
        super(cause);
    }

    public FException(String message, Throwable cause) {
        super(message, cause);
    }
}
