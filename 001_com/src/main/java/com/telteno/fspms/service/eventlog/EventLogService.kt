/*
 * Writes event entries as JSON lines through an SLF4J logger and reads them back from the matching
 * files in the configured directory. log serializes each entry. getReader passes the files, a
 * start position, the configuration's date extractor and getLogEntry to EventLogIterator.
 * getLogEntry turns a raw log line into an entry. verify checks that a position exists on disk.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import java.io.File
import org.slf4j.LoggerFactory

class EventLogService<E : EventLogEntry>(
    dataPath: String,
    private val logConfiguration: EventLogConfiguration,
    private val logEntryClass: Class<E>
) {

    private val name = logConfiguration.loggerName

    private val basePath = logConfiguration.getBasePath(dataPath)

    private val eventLogger = LoggerFactory.getLogger(name)!!

    private val fileNameRegex = logConfiguration.fileNameRegex

    fun log(entry: E) {
        eventLogger.info(entry.toJson())
    }

    fun getReader(position: EventLogPosition): EventLogIterator<E> {
        // listFiles returns null when the path is not a readable directory, so that case yields an
        // empty file array. The files are passed on in no sorted order.
        val files = File(basePath)
            .listFiles { file -> file.isFile && fileNameRegex.matches(file.name) } ?: emptyArray()

        return EventLogIterator(files, position, logConfiguration::getDate, ::getLogEntry)
    }

    // The JSON record spans from the first '{' to the last '}' of the log line.
    internal fun getLogEntry(entry: String): E {
        val startIndex = entry.indexOf('{')
        val endIndex = entry.lastIndexOf('}')
        // Both braces must be present before substring runs, so an index of -1 never reaches it.
        if (startIndex == -1 || endIndex == -1) {
            throw IllegalArgumentException("[$name] Failed to parse log entry (json record is expected): $entry")
        }

        val jsonBody = entry.substring(startIndex, endIndex + 1)
        return try {
            JsonUtils.fromJson(jsonBody, logEntryClass)
                ?: throw IllegalArgumentException("[$name] Failed to parse log entry (deserialized to null): $entry")
        } catch (ex: Exception) {
            throw IllegalArgumentException("[$name] Failed to parse log entry (invalid json record): $entry", ex)
        }
    }

    fun verify(position: EventLogPosition) {
        val fileName = logConfiguration.getFileName(position.date)
        val file = File("$basePath/$fileName")
        if (file.exists() && file.isFile) {
            file.bufferedReader().use { reader ->
                for (i in 1..position.line) {
                    if (reader.readLine() == null) {
                        throw IllegalArgumentException("End of log file $fileName is reached after line $i")
                    }
                }
            }
        } else {
            throw IllegalArgumentException("Log file $fileName is not found")
        }
    }
}
