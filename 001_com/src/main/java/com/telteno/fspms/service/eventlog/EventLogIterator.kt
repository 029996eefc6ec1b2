/*
 * Streams parsed entries from monthly log files, starting at a saved position. Construction keeps
 * only files from the start month onward, sorts them by date, opens the first and skips to the
 * start line. Each next call reads a line, moves on to a file with lines once the current one runs
 * out, then parses it.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.common.util.time.compareByMonthTo
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.time.LocalDate

class EventLogIterator<E : EventLogEntry>(
    files: Array<File>,
    private var startPosition: EventLogPosition,
    private val getDate: (File) -> LocalDate,
    private val parseLongEntry: (String) -> E
) : Iterator<E>, Closeable {
    /**
     * A file is kept when the start date compares by month to the file's date as less than 1, so
     * earlier months are dropped before sorting.
     */
    private var filesIterator: Iterator<File> = files
        .filter { file -> isCreatedAfterOrSameMonth(file, startPosition.date) }
        .sortedBy { file -> getDate(file) }
        .iterator()

    private lateinit var reader: EventLogFileReader

    init {
        if (filesIterator.hasNext()) {
            reader = EventLogFileReader(filesIterator.next())
            skipIrrelevantLines()
        }
    }

    /**
     * Falls back to the start position until a file is opened.
     */
    val cursorPosition: EventLogPosition
        get() {
            return if (::reader.isInitialized) {
                EventLogPosition(getDate(reader.file), reader.lineNumber)
            } else {
                startPosition
            }
        }

    /**
     * This works because next already moves to a later file when the current one is exhausted.
     */
    override fun hasNext(): Boolean {
        if (::reader.isInitialized) {
            if (reader.hasNextLine()) {
                return true
            }
        }
        return false
    }

    override operator fun next(): E {
        return try {
            // Does nothing once the reader has left the start month's file or reached the start
            // line.
            skipIrrelevantLines()
            val line = reader.readLine()
            checkAndOpenNextFile()
            parseLongEntry(line)
        } catch (e: IOException) {
            throw IllegalArgumentException(
                "Failed to read log from ${reader.file.name}, read lines: ${reader.lineNumber}",
                e
            )
        }
    }

    // Skips the lines before the start position when the current file is the start month's file.
    private fun skipIrrelevantLines() {
        if (readFromExactLine(reader, startPosition)) {
            reader.skipLines(startPosition.line)
            checkAndOpenNextFile()
        }
    }

    // Moves on to the next file that still has lines once the current one is exhausted.
    private fun checkAndOpenNextFile() {
        if (!reader.hasNextLine()) {
            reader.close()
            // Keeps opening later files until one has a line, so empty files are passed over.
            while (filesIterator.hasNext()) {
                if (reader.hasNextLine()) {
                    break
                }
                reader = EventLogFileReader(filesIterator.next())
            }
        }
    }

    private fun isCreatedAfterOrSameMonth(file: File, date: LocalDate): Boolean {
        val fileDate = getDate(file)
        return date.compareByMonthTo(fileDate) < 1
    }

    private fun readFromExactLine(reader: EventLogFileReader, position: EventLogPosition): Boolean {
        // True only in the start position's month while the reader has counted fewer lines than
        // the start line.
        return getDate(reader.file).compareByMonthTo(position.date) == 0 && reader.lineNumber < position.line
    }

    override fun close() {
        if (::reader.isInitialized) {
            reader.close()
        }
    }
}
