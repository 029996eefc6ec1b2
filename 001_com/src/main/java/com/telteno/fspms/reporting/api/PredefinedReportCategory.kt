/*
 * Groups predefined reports into malware protection, software update and environment categories.
 */
package com.telteno.fspms.reporting.api

enum class PredefinedReportCategory {
    MALWARE_PROTECTION, SOFTWARE_UPDATES, ENVIRONMENT
}
