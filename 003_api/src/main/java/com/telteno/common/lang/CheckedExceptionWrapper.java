package com.telteno.common.lang;

/**
 * Carries a checked exception through code that cannot throw it (visitors, callbacks, lambdas);
 * the catching code unwraps it with {@link #rethrowIfIs(Class)}.
 */
public class CheckedExceptionWrapper extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CheckedExceptionWrapper(Throwable cause) {
        super(cause);
    }

    /**
     * Throws the wrapped exception if it is an instance of the given type, otherwise does nothing.
     */
    public <T extends Throwable> void rethrowIfIs(Class<T> type) throws T {
        // Any other cause is left alone; the caller may test further types or rethrow this
        // wrapper.
        if (type.isInstance(getCause())) {
            throw type.cast(getCause());
        }
    }
}
