/*
 * Builds the facet request for missing software updates. It makes one facet over update names, and
 * each name bucket carries nested host id, document id and bulletin id facets. The object is
 * stateless, so every call builds a new config.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.FacetConfig
import com.telteno.fspms.api.search.FieldFacetConfig
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.api.search.fieldFacetNoLimit
import com.telteno.fspms.api.search.fieldFacetSingleValue

internal object ReportTableServiceGetAllMissingSoftwareUpdatesFacetResultsClosure : () -> FacetConfig {
    // Facets per update name without a limit, with host, document id and bulletin sub-facets.
    override fun invoke(): FacetConfig = FieldFacetConfig(
        field = SwupUpdateField.SWUP_UPDATE_NAME,
        limit = -1,
        nestedFacets = listOf(
            fieldFacetSingleValue(CommonField.HOST_ID, true),
            fieldFacetSingleValue(CommonField.ID),
            fieldFacetNoLimit(SwupUpdateField.SWUP_BULLETIN_ID)
        )
    )

}
