package com.telteno.fspms.service.eventlog

import org.slf4j.Logger

abstract class AbstractEventsLogReader<E: EventLogEntry> {

    protected abstract val logger: Logger
    protected abstract val eventLogService: EventLogService<E>

    abstract val lastPosition: EventLogPosition
    protected abstract fun updateLastPosition(logPosition: EventLogPosition)

    /**
     * Verifies that the original position of the event log reader is valid
     *
     * @return true if the verification is successful, false otherwise
     */
    fun verifyPosition(): Boolean {
        val position = lastPosition
        // FROM_START needs no check, since reading from the beginning cannot point past the log.
        if (position == EventLogPosition.FROM_START) {
            return true
        }

        return try {
            eventLogService.verify(position)
            true
        } catch (e: Exception) {
            // A position that fails verification is reset to FROM_START, so the next read starts
            // over instead of failing again.
            onLogReadingError(position, e)
            false
        }
    }

    /**
     * Returns a log events batch iterator, which also updates the last read position while reading.
     *
     * @param startPosition the event log position to start reading from
     */
    fun getReader(startPosition: EventLogPosition): Iterator<List<E>> {
        return try {
            // Opening the reader can throw; that case is caught below and yields an empty iterator
            // after the position is reset.
            val logReader: EventLogIterator<E> = eventLogService.getReader(startPosition)
            val batchLogReader = EventLogBatchIterator(logReader)

            // Errors thrown later while iterating are reported against the start position and also
            // reset the stored position.
            iterateWithPositionCallback(batchLogReader, ::updateLastPosition) {exception ->
                onLogReadingError(startPosition, exception)
            }

        } catch (e: Exception) {
            onLogReadingError(startPosition, e)
            emptyList<List<E>>().iterator()
        }
    }

    private fun onLogReadingError(startPosition: EventLogPosition, exception: Throwable) {
        // The reset comes before logging, so the stored position is already FROM_START even if
        // logging throws.
        updateLastPosition(EventLogPosition.FROM_START)
        logger.error(
            "Failed to read the log from position [date=${startPosition.date}, line=${startPosition.line}], " +
                "will be fully re-read from the beginning next time", exception
        )
    }
}
