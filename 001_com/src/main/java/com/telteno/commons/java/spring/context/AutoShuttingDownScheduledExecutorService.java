/*
 * Wraps a ScheduledExecutorService so that a Spring context can shut it down as a bean. Every
 * executor method forwards unchanged to the delegate, and only destroy adds behavior. When the
 * context closes, Spring calls destroy, which stops new submissions and waits a bounded time for
 * queued and running work. If that time runs out, it interrupts the remaining work. Callers can
 * still shut the delegate down themselves through shutdown or shutdownNow, and destroy then acts
 * on an executor that is already shut down.
 */
package com.telteno.commons.java.spring.context;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.DisposableBean;

/**
 * Scheduled executor bean that is shut down with its Spring context: on destroy, running tasks get
 * up to terminationTimeoutMillis to finish, then they are interrupted.
 */
public class AutoShuttingDownScheduledExecutorService implements ScheduledExecutorService, DisposableBean {

    /**
     * The executor that does all the work; once this wrapper is registered as a bean, its shutdown
     * is tied to the context.
     */
    private final ScheduledExecutorService delegate;
    /**
     * Upper bound, in milliseconds, of the wait in destroy; with 0, destroy does not wait and
     * interrupts at once unless the delegate has already terminated.
     */
    private final long terminationTimeoutMillis;

    public AutoShuttingDownScheduledExecutorService(ScheduledExecutorService delegate, long terminationTimeoutMillis) {
        this.delegate = delegate;
        this.terminationTimeoutMillis = terminationTimeoutMillis;
    }

    @Override
    public void destroy() throws InterruptedException {
        // Order matters: shutdown first rejects new tasks but lets queued ones run, so the wait
        // below measures only the time to drain them.
        delegate.shutdown();
        // awaitTermination returns false on timeout; e.g. with 5000, a task still running after
        // five seconds leads to shutdownNow, which interrupts the workers and drops tasks not yet
        // started.
        if (!delegate.awaitTermination(terminationTimeoutMillis, TimeUnit.MILLISECONDS)) {
            delegate.shutdownNow();
        }
    }

    /**
     * This and every method below pass straight to the delegate; the returned futures are the
     * delegate's own, so cancelling one acts on the delegate's task.
     */
    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return delegate.schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return delegate.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return delegate.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return delegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        // Calling shutdown again, as destroy later does, has no further effect on an executor
        // already shut down.
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return delegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
