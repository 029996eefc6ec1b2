/*
 * Passes entities to the processor through a serialized EmitterProcessor, without a ring buffer or
 * worker thread of its own. A subscriber runs the processor and the onSuccess, onError and
 * doFinally callbacks. With autoDrain each element is handled as its own list; otherwise elements
 * are collected until drainQueueAsync sends a drain signal. The subscription and sink are created
 * lazily on the first emit.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.lang.Entity;
import com.telteno.fspms.auth.AuthUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reactor.core.publisher.EmitterProcessor;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxProcessor;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;

public class SyncDbReactor<E extends Entity<?>> extends DbReactor<E> {

    private final FluxSink<Object> drainEmitter;
    private final Flux<List<E>> drain;

    /**
     * One shared signal object; buffer uses only the arrival of a signal as a boundary, never its
     * value.
     */
    private static final Object drainEvent = new Object();

    private FluxSink<E> sink;

    /**
     * serialize lets several threads call next on the sink without overlapping.
     */
    private final FluxProcessor<E, E> queueProcessor = EmitterProcessor.<E>create().serialize();

    public SyncDbReactor(String elementDescription) {
        this(elementDescription, true);
    }

    public SyncDbReactor(String elementDescription, boolean autoDrain) {
        super(elementDescription);
        FluxProcessor<Object, Object> drainPublisher = EmitterProcessor.create().serialize();
        if (autoDrain) {
            this.drain = this.queueProcessor.map(Collections::singletonList).map(ArrayList::new);
        } else {
            // Each drainEmitter signal closes the current buffer and emits everything collected
            // since the previous signal as one list.
            this.drain = this.queueProcessor.buffer(drainPublisher);
        }
        this.drainEmitter = drainPublisher.sink();
    }

    @Override
    public boolean emit(E element) {
        initSinkIfNeeded();
        onEmission.accept(element);
        sink.next(element);
        return true;
    }

    @Override
    public void submit(E element) {
        emit(element);
    }

    /**
     * synchronized so concurrent first emits subscribe only once; the subscriber is attached
     * before sink is assigned, so no element is pushed before the drain is listening.
     */
    private synchronized void initSinkIfNeeded() {
        if (sink == null) {
            drain
                    .map(coalesce(coalescingComparator))
                    .subscribe(list -> {
                        try {
                            AuthUtils.runAsSystemUser(() ->
                                    processor.accept((List<E>) list)
                            );
                            // A Throwable from the processor or from onSuccess goes to onError;
                            // doFinally runs either way.
                            onSuccess.accept(list);
                        } catch (Throwable e) {
                            onError.accept(list, e);
                        } finally {
                            doFinally.accept(list);
                        }
                    });
            sink = queueProcessor.sink();
        }
    }

    @Override
    protected void doStart() {
    }

    @Override
    protected void doStop() {
        // Nothing to complete if nothing was ever emitted, because the sink is only
        // created by emit.
        if (sink != null) {
            sink.complete();
        }
    }

    @Override
    public Mono<Void> drainQueueAsync() {
        // Success is signalled right after the drain signal is sent; in autoDrain mode the drain
        // does not listen to that signal.
        return Mono.create(sink -> {
            drainEmitter.next(drainEvent);
            sink.success();
        });
    }
}
