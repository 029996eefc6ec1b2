/*
 * Builds the fixed catalog of predefined reports that ships with the reporting API, one
 * ReportDescription per PredefinedReportType constant. Each entry goes through predefinedReport,
 * which turns the enum name into a lowercase ID and category list. Because the name argument is
 * never passed, every entry's name equals its ID. For example, REGISTERED_HOSTS with ENVIRONMENT
 * becomes id "registered_hosts" with categories ["environment"], predefined true, and all three
 * flags true.
 */
@file:JvmName("ReportDescriptionKt")

package com.telteno.fspms.reporting.dto

import com.telteno.fspms.reporting.api.PredefinedReportCategory
import com.telteno.fspms.reporting.api.PredefinedReportType
import com.telteno.fspms.reporting.api.PredefinedReportType.*
import java.util.Locale

/**
 * The three booleans are positional, in the order timeDependent, hasTableData and hasLimitOptions,
 * so reordering them silently changes a report's flags. List order is kept as written.
 */
val PREDEFINED_REPORTS = listOf(
        predefinedReport(WEEKLY_DIGEST, false, false, false, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(ALERTS_SUMMARY, true, false, false, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(INSTALLED_PRODUCTS, false, true, false, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(HOST_PROPERTIES, false, true, true, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(REGISTERED_HOSTS, true, true, true, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(DELETED_HOSTS, true, true, true, PredefinedReportCategory.ENVIRONMENT),
        predefinedReport(TOP_INFECTIONS, true, false, false, PredefinedReportCategory.MALWARE_PROTECTION),
        predefinedReport(TOP_INFECTED_HOSTS, true, false, false, PredefinedReportCategory.MALWARE_PROTECTION),
        predefinedReport(DISCOVERED_SOFTWARE_UPDATES, true, true, true, PredefinedReportCategory.SOFTWARE_UPDATES),
        predefinedReport(TOP_MISSING_SECURITY_UPDATES, false, false, false, PredefinedReportCategory.SOFTWARE_UPDATES),
        predefinedReport(ALL_MISSING_UPDATES, false, true, false, PredefinedReportCategory.SOFTWARE_UPDATES),
        predefinedReport(INSTALLED_SOFTWARE_UPDATES, true, true, true, PredefinedReportCategory.SOFTWARE_UPDATES))

private fun predefinedReport(type: PredefinedReportType,
                             timeDependent: Boolean,
                             hasTableData: Boolean,
                             hasLimitOptions: Boolean,
                             vararg categories: PredefinedReportCategory) =
        ReportDescription(type.name.toLowerCase(Locale.ROOT),
                categories = categories.map { it.name.toLowerCase(Locale.ROOT) },
                predefined = true,
                timeDependent = timeDependent,
                hasTableData = hasTableData,
                hasLimitOptions = hasLimitOptions)
