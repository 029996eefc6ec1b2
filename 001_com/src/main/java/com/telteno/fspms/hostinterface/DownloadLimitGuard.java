/*
 * Caps how many downloads may run at once across all requests, using one counter guarded by one
 * lock. A Permit is created per request and carried in the Reactor subscriber context. A download
 * step acquires it through acquireDownloadPermit, and the request's end releases it. The limit
 * comes from the maxSynchronousPackageRetrievalRequests system property and defaults to 50.
 */
package com.telteno.fspms.hostinterface;

import com.telteno.fspms.hostinterface.exceptions.RetryLaterException;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

@Component
public class DownloadLimitGuard {
    /**
     * One shared exception instance is thrown whenever the limit is reached.
     */
    private static final RetryLaterException RETRY_LATER_EXCEPTION = new RetryLaterException("Maximum number of concurrent file downloads is exceeded");

    /**
     * Returns a context-aware mapping function that acquires the permit stored in the subscriber
     * context and passes the value through unchanged. Context.get throws if no Permit was put into
     * the context, so the pipeline must have been enriched first.
     */
    public static <T> BiFunction<T, Context, T> acquireDownloadPermit() {
        return (t, context) -> {
            context.<Permit>get(Permit.class).acquire();
            return t;
        };
    }

    public static <T> Mono<T> enrichWithDownloadPermit(Mono<T> response, Permit permit) {
        return response.subscriberContext(Context.of(Permit.class, permit));
    }

    public static <T> Flux<T> enrichWithDownloadPermit(Flux<T> response, Permit permit) {
        return response.subscriberContext(Context.of(Permit.class, permit));
    }

    public interface Permit {
        Permit acquire() throws RetryLaterException;

        void release();
    }

    enum State {
        NOT_ACQUIRED,
        ACQUIRED,
        RELEASED
    }

    private final int limit;
    /**
     * Number of permits currently in the ACQUIRED state. It is read and written only while holding
     * the lock.
     */
    private int count = 0;
    private final ReentrantLock lock = new ReentrantLock();

    public DownloadLimitGuard(@Value("#{systemProperties ['maxSynchronousPackageRetrievalRequests'] ?: 50}") int limit) {
        this.limit = limit;
    }

    public int getAcquiredPermitCount() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    public Permit downloadPermit() {
        return new PermitImpl();
    }

    private final class PermitImpl implements Permit {
        /**
         * A permit moves only from NOT_ACQUIRED to ACQUIRED to RELEASED. It cannot be reused once
         * released.
         */
        private State state = State.NOT_ACQUIRED;

        @Override
        public Permit acquire() throws RetryLaterException {
            lock.lock();
            try {
                // Acquiring twice, or acquiring after release, is a programming error rather than
                // an overload condition.
                if (state != State.NOT_ACQUIRED) {
                    throw new IllegalStateException("Acquiring permit in incorrect state=" + state);
                }
                // With a limit of 50 and 50 permits held, the 51st acquire throws
                // RetryLaterException. Its state stays NOT_ACQUIRED and the count is unchanged.
                if (count >= limit) {
                    throw RETRY_LATER_EXCEPTION;
                }
                count++;
                state = State.ACQUIRED;
                return this;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void release() {
            lock.lock();
            try {
                // Release counts down only for a permit that was actually acquired, and only once.
                // Releasing a permit that was never acquired, or releasing it again, leaves the
                // count alone.
                if (state == State.ACQUIRED) {
                    state = State.RELEASED;
                    if (count > 0) {
                        count--;
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
