/*
 * Identity query transform: returns the query unchanged and adds no filter.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.search.Query

internal object ReportTableServiceGetSoftwareUpdatesComputedInfoClosure: (Query) -> Query {
    override fun invoke(it: Query): Query = it
}
