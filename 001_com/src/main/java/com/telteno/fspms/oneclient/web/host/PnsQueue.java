package com.telteno.fspms.oneclient.web.host;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Holds the PNS messages for one registration. A caller waiting through drainMessages is completed
 * when the next message arrives.
 */
public final class PnsQueue {
    public static final class PnsMessage {
        public final String id;
        public final String jsonData;

        private PnsMessage(String id, String jsonData) {
            this.id = Objects.requireNonNull(id);
            this.jsonData = Objects.requireNonNull(jsonData);
        }
    }

    /**
     * Messages stay queued even after a waiting future has been completed with them, so the next
     * drain returns them again.
     */
    private final BlockingQueue<PnsMessage> queue = new LinkedBlockingDeque<>();
    @VisibleForTesting
    final List<CompletableFuture<List<PnsMessage>>> pendingFutures = new ArrayList<>();

    /**
     * Gives future which will be completed with list of currently pending messages.
     * If no messages pending for now the method waits till any new message is added.
     */
    public synchronized CompletableFuture<List<PnsMessage>> drainMessages() {
        // The drain and the registration of a waiter happen under the same lock as addMessage, so
        // a message cannot slip in between them unseen.
        ArrayList<PnsMessage> q = new ArrayList<>();
        queue.drainTo(q);

        if (q.isEmpty()) {
            CompletableFuture<List<PnsMessage>> f = new CompletableFuture<>();
            // Cancelled waiters are removed only here, which keeps the list from growing while
            // nothing is added.
            pendingFutures.removeIf(CompletableFuture::isCancelled);
            pendingFutures.add(f);
            return f;
        }

        return CompletableFuture.completedFuture(q);
    }

    /**
     * Adds new PNS message data to the queue
     * @param messageData message data to add
     * @return message ID of the new message
     */
    public String addMessage(String messageData) {
        String messageId = UUID.randomUUID().toString();
        final PnsMessage message = new PnsMessage(messageId, messageData);
        final List<CompletableFuture<List<PnsMessage>>> futuresToComplete;
        // Only the enqueue and the snapshot of waiters are locked. The futures are completed
        // outside the lock, so their callbacks cannot run while it is held.
        synchronized (this) {
            queue.add(message);
            futuresToComplete = new ArrayList<>(pendingFutures);
            pendingFutures.clear();
        }

        // Waiters receive only the new message, not the whole backlog.
        final List<PnsMessage> notificationMessages = Collections.singletonList(message);
        futuresToComplete.forEach(f -> f.complete(notificationMessages));
        return messageId;
    }
}
