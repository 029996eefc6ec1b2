/*
 * Builds the facet request behind the computed update info. It makes one unlimited facet over
 * update names. Each bucket nests a minimum statistic over the timestamp field given at
 * construction, along with host id, document id and bulletin id facets. Which timestamp field is
 * used is chosen by the caller, so the same builder serves different time columns.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.FacetConfig
import com.telteno.fspms.api.search.FieldFacetConfig
import com.telteno.fspms.api.search.StatisticsFacetConfig
import com.telteno.fspms.api.search.StatisticsFunction
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.fieldFacetSingleValue

internal class ReportTableServiceGetSoftwareUpdatesComputedInfoFacetQueryClosure(private val timestampField: SwupUpdateField) : () -> FacetConfig {

    // Like the missing-updates facet, plus the earliest timestamp per update name.
    override fun invoke(): FacetConfig =
        FieldFacetConfig(
            field = SwupUpdateField.SWUP_UPDATE_NAME,
            limit = -1,
            nestedFacets = listOf<FacetConfig>(
                StatisticsFacetConfig("firstTimestamp", timestampField, StatisticsFunction.MIN),
                fieldFacetSingleValue(CommonField.HOST_ID, true),
                fieldFacetSingleValue(CommonField.ID),
                fieldFacetNoLimit(SwupUpdateField.SWUP_BULLETIN_ID)
            )
        )

}
