/*
 * Groups entries from an event log iterator into lists of at most BATCH_SIZE, keeping the next
 * batch preloaded so hasNext only checks it for emptiness. An entry whose read throws is logged
 * with its position and skipped. cursorPosition lags the live reader: it shows where reading stood
 * after the batch last returned by next.
 */
package com.telteno.fspms.service.eventlog

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Iterator, which iterates over [logReader] in batches
 *
 * @param logReader log entries iterator
 */
class EventLogBatchIterator<E: EventLogEntry>(
    val logReader: EventLogIterator<E>
) : Iterator<List<E>> {

    /**
     * Initialized before the preload below, so it starts at the reader's starting position.
     */
    private var lastReadPosition: EventLogPosition = logReader.cursorPosition
    val cursorPosition get() = lastReadPosition
    private var preloadedBatch: List<E> = readNextBatch()

    companion object {
        val logger: Logger = LoggerFactory.getLogger(EventLogBatchIterator::class.java)
    }

    override fun hasNext(): Boolean = preloadedBatch.isNotEmpty()

    override fun next(): List<E> {

        val batch = preloadedBatch
        // Taken before preloading, so it marks the end of the returned batch.
        lastReadPosition = logReader.cursorPosition
        preloadedBatch = readNextBatch()
        return batch
    }

    private fun readNextBatch(): List<E> {
        val entries = ArrayList<E>()
        while (entries.size < BATCH_SIZE && logReader.hasNext()) {
            val entry = readSafely() ?: continue
            entries.add(entry)
        }
        return entries
    }

    private fun readSafely(): E? {
        val position = logReader.cursorPosition // need to retrieve the position before, in case of failure
        return try {
            logReader.next() // it also advances the position
        } catch (e: Throwable) {
            logger.error(
                "Failed to read event log entry [date={}, line={}], skipping..\n{}",
                position.date,
                position.line,
                e.message,
            )
            null
        }
    }
}
