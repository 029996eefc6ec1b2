package com.telteno.common.awt;

import java.awt.EventQueue;

public final class EventQueueUtilities {

    private EventQueueUtilities() {
    }

    /**
     * Runs the task at once when called on the event dispatch thread, otherwise queues it there
     * without waiting. Queued tasks run in the order they were passed.
     */
    public static void invokeInEdt(Runnable task) {
        if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            EventQueue.invokeLater(task);
        }
    }
}
