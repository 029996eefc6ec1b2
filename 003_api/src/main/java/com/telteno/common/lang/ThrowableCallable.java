/*
 * Callable-like function whose call may throw the declared Throwable type.
 */
package com.telteno.common.lang;

@FunctionalInterface
public interface ThrowableCallable<V, Ex extends Throwable> {
    V call() throws Ex;
}
