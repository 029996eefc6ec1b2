/*
 * Builds a facet config that groups results by host id with no limit, nesting a single-value facet
 * on each document id.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.FacetConfig
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.fieldFacetSingleValue

internal object ReportTableServiceGetTopInfectionsForWeeklyDigestReportSearchResultsClosure : () -> FacetConfig {
    override fun invoke() = fieldFacetNoLimit(CommonField.HOST_ID, nestedFacet = { fieldFacetSingleValue(CommonField.ID) })
}
