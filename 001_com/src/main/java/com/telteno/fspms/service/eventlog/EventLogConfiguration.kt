package com.telteno.fspms.service.eventlog

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.text.Regex

/**
 * Describes what the event log name is and where it is located.
 * Example of a log file name: host-audit-entries_2022_01.log
 */
enum class EventLogConfiguration(
    /** Event's logger name, see Logger#getName */
    val loggerName: String,
    /** Prefix of the event log file names */
    private val fileNamePrefix: String,
) {
    HOST_SOFTWARE_UPDATES(
        loggerName = "hostSoftwareUpdatesLog",
        fileNamePrefix = "host-software-updates"
    ),
    HOST_AUDIT_ENTRIES(
        loggerName = "hostAuditLog",
        fileNamePrefix = "host-audit-entries"
    );

    /** Event log file name pattern */
    val fileNameRegex: Regex = "${fileNamePrefix}_(\\d{4})_(\\d{2}).log".toRegex()

    /**
     * @param dataPath the data directory path
     * @return log files containing dir path
     */
    fun getBasePath(dataPath: String) = "$dataPath/events/"

    /**
     * @param date a date within the month covered by the log file
     * @return log file name
     */
    fun getFileName(date: LocalDate): String {
        // A date in March 2022 gives "2022_03", so any day of a month maps to the same file.
        val formattedDate = date.format(DateTimeFormatter.ofPattern(LOG_FILE_DATE_PATTERN))
        return "$fileNamePrefix${"_"}$formattedDate.log"
    }

    /**
     * @param file an event log file
     * @return date of the event log file
     * @throws IllegalArgumentException if provided [file]'s name doesn't match the pattern
     */
    fun getDate(file: File): LocalDate {
        val name = file.name
        // find returns null when no part of the name matches the pattern.
        val result = fileNameRegex.find(name) ?: throw IllegalArgumentException()
        val year = result.groupValues[1].toInt()
        val month = result.groupValues[2].toInt()
        // Always the first day of the month, since file names carry only year and month.
        return LocalDate.of(year, month, 1)
    }
}
