package com.telteno.common.lang;

public final class ClassUtils {

    /**
     * RETAIN_CLASS_REFERENCE is required, or getCallerClass throws UnsupportedOperationException.
     */
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ClassUtils() {
    }

    /**
     * Returns the class whose code calls this method, e.g. for
     * {@code LoggerFactory.getLogger(ClassUtils.thisClass())}.
     */
    public static Class<?> thisClass() {
        // Skips this frame, so the class calling thisClass is returned.
        return STACK_WALKER.getCallerClass();
    }
}
