package com.telteno.fspms.reporting.service.schedule

import com.telteno.common.lang.StringUtils

/**
 * When supplied with report name provides capitalized name with spaces replaced by underscores.
 */
internal object ReportSchedulerGetReportFileNameFirstTwoReportNamesClosure : (String) -> CharSequence {
    /**
     * Spaces are replaced before capitalizing, e.g. "device summary" becomes "Device_summary".
     */
    override fun invoke(reportName: String): CharSequence = StringUtils.capitalize(reportName.replace(" ", "_"))
}
