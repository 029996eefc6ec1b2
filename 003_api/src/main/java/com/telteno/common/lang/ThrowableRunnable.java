/*
 * Runnable-like function whose run may throw the declared Throwable type.
 */
package com.telteno.common.lang;

@FunctionalInterface
public interface ThrowableRunnable<Ex extends Throwable> {
    void run() throws Ex;
}
