package com.telteno.fspms.service.eventlog

import java.io.BufferedReader
import java.io.File

/**
 * Log file reader class, which provides a file lines iterator
 * Use [hasNextLine] if there is another line available in the file, use [readLine] to read it
 *
 * @param file log file
 */
internal class EventLogFileReader(val file: File) {
    private val bufferedReader: BufferedReader = file.bufferedReader()
    private val linesIterator = bufferedReader.lineSequence().iterator()

    /**
     * Counts the lines read so far, which is also the zero-based index of the next line.
     */
    private var line = 0

    val lineNumber get() = line

    fun hasNextLine(): Boolean = linesIterator.hasNext()

    fun readLine(): String = linesIterator.next().also { line++ }

    /**
     * Moves the reader that number of lines forward
     * Allows to move to the desired line without having to process all of the elements from the very beginning
     *
     * @param lines number of lines to skip
     */
    fun skipLines(lines: Int) {
        // Throws NoSuchElementException if the file has fewer lines than requested; skipped lines
        // are still counted.
        repeat(lines) { readLine() }
    }

    /**
     * Must be called by the owner, since the reader holds the open file.
     */
    fun close() {
        bufferedReader.close()
    }
}
