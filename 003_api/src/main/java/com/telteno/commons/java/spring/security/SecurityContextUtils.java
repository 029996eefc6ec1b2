package com.telteno.commons.java.spring.security;

import com.telteno.common.lang.ThrowableCallable;
import com.telteno.common.lang.ThrowableRunnable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs code on the current thread under a given authentication via SecurityContextHolder.
 */
public final class SecurityContextUtils {

    /**
     * Runs the code in the current thread with a security context holding the given
     * authentication (null for none); the previous context is restored afterwards, also on
     * failure.
     */
    public static <Ex extends Throwable> void runAs(Authentication authentication, ThrowableRunnable<Ex> runnable)
            throws Ex {
        // The previous context object itself is kept and put back, so nested runAs calls unwind in
        // order.
        SecurityContext previous = SecurityContextHolder.getContext();
        // A new context is set instead of changing the current one, which stays untouched for
        // restoring.
        SecurityContextHolder.setContext(createContext(authentication));
        try {
            runnable.run();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    /**
     * Form for Kotlin callers passing a function, for which Kotlin cannot infer the exception type
     * of the ThrowableRunnable variant.
     */
    public static void runAs(Authentication authentication, Function0<Unit> block) {
        // RuntimeException as the exception type means Kotlin callers declare nothing; whatever
        // the block throws still passes through.
        runAs(authentication, (ThrowableRunnable<RuntimeException>) block::invoke);
    }

    /**
     * Like runAs, returning the callable's result.
     */
    public static <V, Ex extends Throwable> V getAs(Authentication authentication, ThrowableCallable<V, Ex> callable)
            throws Ex {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContextHolder.setContext(createContext(authentication));
        try {
            return callable.call();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    private static SecurityContext createContext(Authentication authentication) {
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        return context;
    }

    private SecurityContextUtils() {
    }
}
