/*
 * Narrows a facet query to updates whose installation result is successful and whose status is
 * installed. It does this by chaining two filters onto the query it is given.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.Query
import com.telteno.fspms.api.search.SoftwareUpdateStatus
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.filter
import com.telteno.psp.service.su.InstallationResult

internal object ReportTableServiceGetInstalledSoftwareUpdatesInfoByDocumentIdClosure : (Query) -> Query {
    /**
     * Each filter is applied to the result of the previous one, so both conditions constrain the
     * returned query.
     */
    override fun invoke(facetQuery: Query): Query = facetQuery
        .filter(SwupUpdateField.SWUP_INSTALLATION_RESULT to InstallationResult.INSTALLATION_SUCCESSFUL.key())
        .filter(SwupUpdateField.SWUP_STATUS to SoftwareUpdateStatus.INSTALLED.key)

}
