package com.telteno.commons.java.spring.transaction

import org.springframework.transaction.support.TransactionCallback
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Runs the action after the current transaction commits; it does not run if the transaction rolls
 * back. Without an active transaction synchronization the action runs at once.
 */
fun runAfterCommit(action: Runnable) {
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            // Runs on the committing thread; an exception from the action reaches the caller of
            // commit, but the commit stands.
            override fun afterCommit() = action.run()
        })
    } else {
        action.run()
    }
}

/**
 * Like [runAfterCommit], but within one transaction only the first action registered under an equal
 * key runs; later ones with that key are dropped. Without an active transaction synchronization the
 * action runs at once.
 */
fun runOnceAfterCommit(key: Any, action: Runnable) {
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
        action.run()
        return
    }
    // The one RunOnceAfterCommit of this transaction is reused, so keys are compared across all
    // calls; the first call registers it.
    val synchronization = TransactionSynchronizationManager.getSynchronizations()
        .filterIsInstance<RunOnceAfterCommit>()
        .firstOrNull()
        ?: RunOnceAfterCommit().also { TransactionSynchronizationManager.registerSynchronization(it) }
    // putIfAbsent keeps the first action for a key; keys are compared by equals and hashCode.
    synchronization.actions.putIfAbsent(key, action)
}

/**
 * A callback that runs the action and returns null.
 */
fun asTransactionCallback(action: Runnable): TransactionCallback<Any?> = TransactionCallback {
    action.run()
    // A callback has to return a value; null stands for no result.
    null
}

private class RunOnceAfterCommit : TransactionSynchronization {
    /**
     * Insertion order, so the actions run in the order their keys were first registered.
     */
    val actions = LinkedHashMap<Any, Runnable>()

    /**
     * An exception from one action stops the actions after it.
     */
    override fun afterCommit() = actions.values.forEach { it.run() }
}
