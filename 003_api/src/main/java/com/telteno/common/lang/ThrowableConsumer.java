/*
 * Consumer-like function whose accept may throw the declared Throwable type.
 */
package com.telteno.common.lang;

@FunctionalInterface
public interface ThrowableConsumer<T, Ex extends Throwable> {
    void accept(T t) throws Ex;
}
