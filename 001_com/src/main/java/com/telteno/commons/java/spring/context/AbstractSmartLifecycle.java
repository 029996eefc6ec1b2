package com.telteno.commons.java.spring.context;

import org.springframework.context.SmartLifecycle;

/**
 * SmartLifecycle that starts automatically in the default phase and keeps the running flag:
 * subclasses put their work in doStart and doStop, which run at most once per start or stop.
 */
public abstract class AbstractSmartLifecycle implements SmartLifecycle {

    /**
     * Volatile because isRunning is not synchronized and must still see the flag set by start or
     * stop on another thread.
     */
    private volatile boolean running;

    @Override
    public synchronized void start() {
        if (!running) {
            doStart();
            // Set only after doStart returns, so an exception leaves the bean not running and a
            // later start() calls doStart again.
            running = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (running) {
            try {
                doStop();
            } finally {
                // In finally, so a failing doStop still marks the bean stopped and a second stop()
                // does nothing.
                running = false;
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Called on start; does nothing unless overridden. An exception leaves the bean not running.
     */
    protected void doStart() {
    }

    /**
     * Called on stop of a running bean; does nothing unless overridden.
     */
    protected void doStop() {
    }
}
