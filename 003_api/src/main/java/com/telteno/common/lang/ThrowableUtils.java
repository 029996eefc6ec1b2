package com.telteno.common.lang;

public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Calls the callable where a checked exception cannot happen; one that does is rethrown
     * wrapped in {@link IllegalStateException}.
     */
    public static <V, Ex extends Throwable> V exceptionNotExpected(ThrowableCallable<V, Ex> callable) {
        try {
            return callable.call();
        } catch (RuntimeException | Error e) {
            // Unchecked exceptions pass through unwrapped; only checked ones get the
            // IllegalStateException wrapper.
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }
}
