@file:JvmName("EventLogBatchIteratorKt")

package com.telteno.fspms.service.eventlog

/**
 * Maximum number of successfully read entries in one batch.
 */
internal const val BATCH_SIZE = 1000

/**
 * Wraps [batchIterator] to notify about a position change.
 * Provides a proxy for [Iterator] interface
 *
 * @param batchIterator to be iterated
 * @param onPositionChange a function invoked every time a position update is needed
 * @param onUncaughtError a function invoked when an error was thrown outside of [batchIterator]
 */
fun <E: EventLogEntry> iterateWithPositionCallback(
    batchIterator: EventLogBatchIterator<E>,
    onPositionChange: (EventLogPosition) -> Unit,
    onUncaughtError: (Throwable) -> Unit
): Iterator<List<E>> = object : Iterator<List<E>> {

    private var nextFailed = false

    override fun hasNext(): Boolean {
        if (nextFailed) return false
        // Any failure ends iteration with false after onUncaughtError, so callers never see the
        // exception.
        return runCatching { hasNextAndNotifyPosition() }
            .getOrElse {
                onUncaughtError(it)
                false
            }
    }

    private fun hasNextAndNotifyPosition(): Boolean {
        val hasNext = batchIterator.hasNext()
        // when the iteration has ended, the reading is at a new position
        if (!hasNext && batchIterator.cursorPosition != batchIterator.logReader.cursorPosition) {
            onPositionChange(batchIterator.logReader.cursorPosition)
        }
        return hasNext
    }

    override fun next(): List<E> {
        return runCatching { nextAndNotifyPosition()}
            .getOrElse { error ->
                onUncaughtError(error)
                nextFailed = true
                // An empty batch is returned on failure so a loop over the batches ends
                // without handling the exception.
                emptyList()
            }
    }

    private fun nextAndNotifyPosition(): List<E> {
        val list = batchIterator.next()
        // when next batch of elements was obtained, the reading is at a new position
        onPositionChange(batchIterator.cursorPosition)
        return list
    }
}
