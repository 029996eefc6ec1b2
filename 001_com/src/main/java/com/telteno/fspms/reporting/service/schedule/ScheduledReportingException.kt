package com.telteno.fspms.reporting.service.schedule

/**
 * General exception class for the scheduled reporting service.
 */
class ScheduledReportingException(
        override val message: String?
) : RuntimeException(message)
