/*
 * Reactor subscriber that groups upstream elements into lists and emits a list downstream either
 * when bufferSize elements have gathered or when a periodic timer fires, the timer starting with
 * the first element of a batch. Upstream is asked for at most bufferSize elements at a time, and
 * refillPrefetch tops that request back up after a downstream request or a flush. Each emitted
 * list uses one unit of downstream demand; without demand, elements stay buffered and the timer
 * tries again. The buffer's monitor serialises onNext, timer flushes, completion and discarding.
 */
package com.telteno.fspms.utils.reactive;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Disposable;
import reactor.core.Exceptions;
import reactor.core.publisher.Operators;
import reactor.core.scheduler.Scheduler;

final class BatchTimeoutFlush<E> implements CoreSubscriber<E> {

    private static final AtomicReferenceFieldUpdater<BatchTimeoutFlush, Subscription> SUBSCRIPTION =
            AtomicReferenceFieldUpdater.newUpdater(BatchTimeoutFlush.class, Subscription.class, "subscription");
    private static final AtomicLongFieldUpdater<BatchTimeoutFlush> REQUESTED_FROM_DOWNSTREAM =
            AtomicLongFieldUpdater.newUpdater(BatchTimeoutFlush.class, "requestedFromDownstream");
    private static final AtomicLongFieldUpdater<BatchTimeoutFlush> REQUESTED_FROM_UPSTREAM =
            AtomicLongFieldUpdater.newUpdater(BatchTimeoutFlush.class, "requestedFromUpstream");

    private final int bufferSize;
    private final List<E> buffer;
    private final CoreSubscriber<? super List<E>> actualSubscriber;
    private final Scheduler timer;
    private final long timespan;
    private volatile Subscription subscription;
    private volatile Disposable timespanRegistration;
    /**
     * Counts the lists downstream may still receive; addCap caps this count at Long.MAX_VALUE.
     */
    private volatile long requestedFromDownstream;
    /**
     * Counts elements requested from upstream that have not yet arrived; refillPrefetch raises it
     * back to bufferSize.
     */
    private volatile long requestedFromUpstream;
    /**
     * Set by onComplete under the buffer lock, so that a later flush completes downstream after
     * the last list.
     */
    private volatile boolean done;

    BatchTimeoutFlush(
            final int bufferSize,
            final CoreSubscriber<? super List<E>> actualSubscriber,
            final Scheduler timer,
            final long timespan
    ) {
        this.bufferSize = bufferSize;
        buffer = new ArrayList<>(bufferSize);
        this.actualSubscriber = actualSubscriber;
        this.timer = timer;
        this.timespan = timespan;
    }

    @Override
    public void onSubscribe(@NotNull final Subscription upstreamSubscription) {
        // setOnce accepts only the first upstream subscription, so downstream gets exactly one
        // onSubscribe.
        if (Operators.setOnce(SUBSCRIPTION, this, upstreamSubscription)) {
            try {
                actualSubscriber.onSubscribe(new Subscription() {
                    @Override
                    public void request(final long n) {
                        if (Operators.validate(n)) {
                            // Downstream demand counts lists, not elements, and the upstream
                            // top-up below does not depend on n.
                            Operators.addCap(REQUESTED_FROM_DOWNSTREAM, BatchTimeoutFlush.this, n);
                            refillPrefetch();
                        }
                    }

                    @Override
                    public void cancel() {
                        // Because of getAndSet, upstream is cancelled only if no earlier cancel,
                        // error or completion has already swapped in the cancelled marker.
                        if (SUBSCRIPTION.getAndSet(BatchTimeoutFlush.this, Operators.cancelledSubscription()) !=
                                Operators.cancelledSubscription()) {
                            upstreamSubscription.cancel();
                        }
                        discardPending();
                    }
                });
            } catch (final Throwable throwable) {
                onError(Operators.onOperatorError(upstreamSubscription, throwable, currentContext()));
            }
        }
    }

    private void refillPrefetch() {
        long remaining;
        while (true) {
            long requested = requestedFromUpstream;
            // Example: with bufferSize 8 and 3 requests still outstanding, 5 more are requested;
            // when all 8 are outstanding, nothing is requested.
            remaining = bufferSize - requested;
            if (remaining == 0L) {
                return;
            }
            // The CAS loop stops two concurrent callers from both requesting the same shortfall.
            if (REQUESTED_FROM_UPSTREAM.compareAndSet(this, requested, bufferSize)) {
                break;
            }
        }
        subscription.request(remaining);
    }

    @Override
    public void onNext(final E value) {
        Objects.requireNonNull(value, "onNext");
        try {
            // One outstanding upstream request is used up for each element, lock-free, because
            // refillPrefetch can run at the same time from a downstream request.
            long r, u;
            do {
                r = requestedFromUpstream;
                u = r - 1;
            } while (!REQUESTED_FROM_UPSTREAM.compareAndSet(this, r, u));

            synchronized (buffer) {
                buffer.add(value);
                // The first element of a new batch starts the periodic timer, so a partial batch
                // is first tried timespan ms later and then every timespan ms until demand lets it
                // go out.
                if (buffer.size() == 1) {
                    timespanRegistration = timer.schedulePeriodically(
                            this::flushBuffer, timespan, timespan, TimeUnit.MILLISECONDS
                    );
                }

                // A full buffer flushes at once. If downstream has no demand, the elements wait
                // for the timer, and no upstream demand is added until a flush succeeds.
                if (buffer.size() == bufferSize) {
                    flushBuffer();
                }
            }
        } catch (final Throwable throwable) {
            onError(Operators.onOperatorError(subscription, throwable, value, currentContext()));
        }
    }

    /**
     * Called from onNext, the timer and onComplete. It emits the whole buffer as one list only
     * when downstream demand is positive, and lowers that demand by one.
     */
    private void flushBuffer() {
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }

            long r, u;
            do {
                r = requestedFromDownstream;
                if (r == 0) {
                    // downstream has not requested data
                    return;
                }
                u = r - 1;
            } while (!REQUESTED_FROM_DOWNSTREAM.compareAndSet(this, r, u));

            // The timer stops once a list has gone out; the next element starts a new timer.
            if (timespanRegistration != null) {
                timespanRegistration.dispose();
                timespanRegistration = null;
            }

            // The copy taken before clear gives downstream a list that is separate from the reused
            // buffer.
            final List<E> list = new ArrayList<>(buffer);
            buffer.clear();

            actualSubscriber.onNext(new ArrayList<>(list));
            // Once onComplete has set done, this list is the last one, and completion follows it.
            if (done) {
                actualSubscriber.onComplete();
            }
            // Emptying the buffer makes room, so upstream demand is topped back up to bufferSize.
            refillPrefetch();
        }
    }

    /**
     * Stops the periodic timer and drops any buffered elements so nothing is emitted afterwards.
     */
    private void discardPending() {
        synchronized (buffer) {
            if (timespanRegistration != null) {
                timespanRegistration.dispose();
                timespanRegistration = null;
            }
            buffer.clear();
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        Objects.requireNonNull(throwable, "onError");
        // Pending elements are dropped before the error is signalled, so no list can follow the
        // error.
        discardPending();
        // If the subscriber has already terminated or been cancelled, the error goes to the
        // dropped-error hook instead of downstream.
        if (SUBSCRIPTION.getAndSet(this, Operators.cancelledSubscription()) == Operators.cancelledSubscription()) {
            Operators.onErrorDropped(throwable, currentContext());
            return;
        }
        try {
            actualSubscriber.onError(throwable);
        } catch (final Throwable e) {
            // Downstream failed while handling the error; keep the original error as suppressed.
            final Throwable e1 = Exceptions.addSuppressed(e, throwable);
            Operators.onErrorDropped(e1, currentContext());
        }
    }

    @Override
    public void onComplete() {
        // Only the first terminal signal takes effect; after a cancel or an error, completion is
        // ignored.
        if (SUBSCRIPTION.getAndSet(this, Operators.cancelledSubscription()) != Operators.cancelledSubscription()) {
            try {
                // Remaining elements are flushed before completion; without downstream demand the
                // timer keeps them and flushBuffer completes after them.
                synchronized (buffer) {
                    done = true;
                    if (!buffer.isEmpty()) {
                        flushBuffer();
                        return;
                    }
                }
                // With an empty buffer, the timer is stopped and completion is signalled directly.
                discardPending();
                actualSubscriber.onComplete();
            } catch (final Throwable throwable) {
                // A failure while completing is passed to onError, which finds the subscription
                // already marked cancelled and so drops the error.
                onError(Operators.onOperatorError(throwable, currentContext()));
            }
        }
    }
}
