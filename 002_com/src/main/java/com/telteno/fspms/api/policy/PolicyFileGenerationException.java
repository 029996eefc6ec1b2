package com.telteno.fspms.api.policy;

import com.telteno.common.lang.FException;

/**
 * Thrown when a policy file cannot be generated.
 */
public class PolicyFileGenerationException extends FException {
    /**
     * @param cause The underlying cause.
     */
    public PolicyFileGenerationException(Throwable cause) {
        // Only wraps a cause; the message comes from the cause.
        super(cause);
    }

    /**
     * Class version.
     */
    private static final long serialVersionUID = -4614021423670240293L;
}
