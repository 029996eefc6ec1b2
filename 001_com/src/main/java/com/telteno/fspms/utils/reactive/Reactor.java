/*
 * Declares an event pipeline over values of E. Its methods emit or submit events and set
 * processing, success, error, backpressure, emission and final callbacks; drainQueue blocks until
 * drainQueueAsync completes.
 */
package com.telteno.fspms.utils.reactive;

import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;

import reactor.core.publisher.Mono;

public interface Reactor<E> {

    boolean emit(E event);

    void submit(E event);

    void coalesceKeepingGreatest(Comparator<E> comparator);

    void process(Consumer<List<E>> eventProcessor);

    void onSuccess(Consumer<List<E>> onSuccessAction);

    void onError(BiConsumer<List<E>, Throwable> onErrorAction);

    void onBackpressure(BiConsumer<E, Logger> onBackpressureAction);

    void onEmission(Consumer<E> onEmissionAction);

    void doFinally(Consumer<List<E>> onFinally);

    /**
     * Blocks the calling thread, so it must not run on a non-blocking Reactor thread.
     */
    default void drainQueue() {
        drainQueueAsync().block();
    }

    Mono<Void> drainQueueAsync();

    Logger getLogger();

}
