/*
 * Orders update-name pairs by their computed host count, largest first.
 */
package com.telteno.fspms.reporting.service

class ReportTableServiceGetSoftwareUpdatesComputedInfoInlinedSortedByDescendingClosure :
    Comparator<Pair<String, ReportTableService.SoftwareUpdateComputedInfo>> {
    // Arguments swapped to sort by host count, highest first.
    override fun compare(
        a: Pair<String, ReportTableService.SoftwareUpdateComputedInfo>,
        b: Pair<String, ReportTableService.SoftwareUpdateComputedInfo>
    ): Int {
        // With host counts 3 for a and 7 for b, the result is positive, so b comes first. Equal
        // counts return 0.
        return compareValues(b.second.hostCount, a.second.hostCount)
    }

}
