/*
 * Queues entities from several threads into a shared ring-buffer processor and hands them, one
 * list at a time, to a single subscriber that writes them to the database inside a transaction
 * with retries. emit pushes each element through a sink that doStart creates, so doStart must run
 * before emit or submit. An element the queue cannot take is flagged on its holder and reported as
 * backpressured. The subscriber splits each list into real elements and DrainEvent markers, runs
 * the processor and the onSuccess, onError and doFinally callbacks for the elements, then
 * completes the markers so a drainQueueAsync caller learns when the elements queued before its
 * marker were handled.
 */
package com.telteno.fspms.utils.reactive;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.ThreadUtils;
import com.telteno.fspms.auth.AuthUtils;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.service.db.PmsDataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import reactor.core.publisher.BaseSubscriber;
import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.publisher.Operators;
import reactor.core.publisher.WorkQueueProcessor;
import reactor.core.scheduler.Scheduler;

public class SingleThreadAsyncDbReactor<E extends Entity<?>> extends DbReactor<E> {

    private final DbOperations dbOperations;
    private final PmsDataSource dataSourceType;
    private final int retries;
    private final int batchSize;

    private final WorkQueueProcessor<ElementHolder<E>> queueProcessor;
    private final Flux<List<E>> drain;
    private final long timespan;
    private final Scheduler timer;

    /**
     * Set by initSink when doStart subscribes the Flux.create; null until then, which is why emit
     * needs doStart first.
     */
    private FluxSink<ElementHolder<E>> sink;

    public SingleThreadAsyncDbReactor(String elementDescription, DbOperations dbOperations, PmsDataSource dataSourceType,
                                      int retries, int bufferSize) {
        // Batch size 1 with no timespan or timer, so the drain turns each element into its own
        // one-element list.
        this(elementDescription, dbOperations, dataSourceType, retries, bufferSize, 1, -1, null);
    }

    public SingleThreadAsyncDbReactor(String elementDescription, DbOperations dbOperations, PmsDataSource dataSourceType,
                                      int retries, int bufferSize, int batchSize, long timespan, Scheduler timer) {
        super(elementDescription);
        this.dataSourceType = Objects.requireNonNull(dataSourceType);
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.retries = retries;
        this.batchSize = batchSize;
        this.timespan = timespan;
        this.timer = timer;
        this.queueProcessor = WorkQueueProcessor.share(elementDescription, bufferSize);
        if (batchSize > 1) {
            AssertUtils.checkParam(timespan > 0);
            // Holders are unwrapped first, then the lifted BatchTimeoutFlush operator, built with
            // batchSize, timer and timespan, produces the lists from the bare elements.
            this.drain = (Flux<List<E>>) batchTimeout().apply(queueProcessor.map(ElementHolder::getAndRelease));
        } else {
            // Unbatched path: each element becomes a mutable ArrayList of one, so coalescing and
            // the subscriber see the same List<E> shape as in the batched path.
            this.drain = queueProcessor.map(ElementHolder::getAndRelease).map(Collections::singletonList).map(ArrayList::new);
        }
    }

    private Function<? super Publisher<E>,
            ? extends Publisher<List<E>>> batchTimeout() {
        return Operators.lift((scannable, coreSubscriber) ->
                new BatchTimeoutFlush<>(batchSize, coreSubscriber, timer, timespan));
    }

    @Override
    public boolean emit(E element) {
        // sink.next runs onBackpressureDrop on this thread, so when next returns the holder's flag
        // already tells whether the element was discarded.
        ElementHolder<E> holder = new ElementHolder<>(element);
        sink.next(holder);
        // Drain markers are internal, so they trigger neither the emission nor the backpressure
        // callbacks.
        if (!(element instanceof DrainEvent)) {
            if (holder.backpressured) {
                onBackpressure.accept(element, logger);
            } else {
                onEmission.accept(element);
            }
        }
        return !holder.backpressured;
    }

    @Override
    public void submit(E element) {
        // Blocks the caller, retrying every 10 ms, until the queue has room; drainQueueAsync
        // relies on this so that no marker is lost.
        while (!emit(element)) {
            ThreadUtils.sleepWithoutInterruption(10);
        }
    }

    @Override
    protected void doStart() {
        if (processor == null) {
            throw new IllegalStateException("Processor is not specified");
        }
        // IGNORE lets the sink push past demand, so onBackpressureDrop decides what is discarded
        // and marks the dropped holder instead of the sink buffering it.
        Flux.create(this::initSink, FluxSink.OverflowStrategy.IGNORE)
                .onBackpressureDrop(ElementHolder::backpressured)
                .subscribeWith(queueProcessor);

        // Coalescing is applied only when a comparator is set; retry resubscribes the drain if an
        // error reaches this chain.
        drain
                .map(coalescingComparator != null ? coalesce(coalescingComparator) : Function.identity())
                .retry()
                .subscribe(new BaseSubscriber<List<E>>() {

                    @Override
                    protected void hookOnSubscribe(Subscription subscription) {
                        // One list at a time: the next list is requested only from hookOnNext,
                        // after the current one is handled.
                        request(1);
                    }

                    @Override
                    protected void hookOnNext(List<E> list) {

                        AuthUtils.runAsSystemUser(() -> {
                            // partitioningBy always yields both keys, so get(false) and get(true)
                            // below are never null, even for a list holding only markers.
                            Map<Boolean, List<E>> drainEventsAndElements = list.stream()
                                    .collect(Collectors.partitioningBy(DrainEvent.class::isInstance));

                            List<E> elements = drainEventsAndElements.get(false);
                            try {
                                if (!elements.isEmpty()) {
                                    process(elements);
                                    onSuccess(elements);
                                }
                            } catch (Throwable e) {
                                // Qualified because BaseSubscriber's own onError(Throwable) would
                                // otherwise hide this two-argument method inside the anonymous
                                // class.
                                SingleThreadAsyncDbReactor.this.onError(elements, e);
                            } finally {
                                // Requesting in finally keeps the loop going whether processing
                                // succeeded or failed.
                                request(1);
                                if (!elements.isEmpty()) {
                                    doFinally(elements);
                                }
                                // Markers complete last, after the elements in the same list and
                                // their doFinally, so a drainQueueAsync subscriber resumes only
                                // once those are done.
                                drainEventsAndElements.get(true).stream()
                                        .map(DrainEvent.class::cast)
                                        .forEach(DrainEvent::complete);
                            }
                        });

                    }

                    @Override
                    public void hookOnError(Throwable throwable) {
                        logger.error("Error while processing elements", throwable);
                    }
                });
    }

    private void initSink(FluxSink<ElementHolder<E>> sink) {
        this.sink = sink;
    }

    @Override
    public int getPhase() {
        return -1;
    }

    private void process(List<E> elements) {
        retry(doInTransaction(processor), retries)
                .accept(elements);
    }

    /**
     * These three wrappers log and swallow any Throwable so a failing callback cannot stop the
     * subscriber or skip the steps after it.
     */
    private void onSuccess(List<E> elements) {
        try {
            onSuccess.accept(elements);
        } catch (Throwable e) {
            logger.error("Error while performing onSuccess action", e);
        }
    }

    private void onError(List<E> elements, Throwable e) {
        try {
            onError.accept(elements, e);
        } catch (Throwable ex) {
            logger.error("Error while performing onError action", ex);
        }
    }

    private void doFinally(List<E> elements) {
        try {
            doFinally.accept(elements);
        } catch (Throwable e) {
            logger.error("Error while performing doFinally action", e);
        }
    }

    private Consumer<List<E>> doInTransaction(Consumer<List<E>> actual) {
        // Switches to the data source named by dataSourceType for the call and runs the consumer
        // inside a transaction from dbOperations; an exception from the consumer propagates to the
        // retry wrapper.
        return e -> PmsDataSource.doWithDataSource(dataSourceType, () ->
                dbOperations.getTransactionOperations().execute(status -> {
                    actual.accept(e);
                    return null;
                }));
    }

    @Override
    protected void doStop() {
        sink.complete();
        queueProcessor.awaitAndShutdown(Duration.ofSeconds(10L));
    }

    @Override
    public Mono<Void> drainQueueAsync() {
        return Mono.create(s -> {
            DrainEvent event = new DrainEvent(s);
            // The same marker is queued batchSize times and each copy calls success on one
            // MonoSink; only the first call completes the Mono. Nothing is queued until the Mono
            // is subscribed.
            for (int i = 0; i < batchSize; i++) {
                submit((E) event);
            }
        });
    }

    /**
     * Carrier through the ring buffer: it exposes the backpressure flag to emit and lets the drain
     * take the element out, clearing the holder's reference.
     */
    private static final class ElementHolder<E> {
        private boolean backpressured = false;
        private E element;

        ElementHolder(E element) {
            this.element = element;
        }

        E getAndRelease() {
            E e = element;
            element = null;
            return e;
        }

        void backpressured() {
            backpressured = true;
        }
    }

    /**
     * Marker entity without an id that travels through the same queue as real elements and
     * completes the drainQueueAsync Mono when the subscriber reaches it.
     */
    private static final class DrainEvent implements Entity {
        private final MonoSink<Void> sink;

        DrainEvent(MonoSink<Void> sink) {
            this.sink = sink;
        }

        @Override
        public Object getId() {
            return null;
        }

        void complete() {
            sink.success();
        }
    }
}
