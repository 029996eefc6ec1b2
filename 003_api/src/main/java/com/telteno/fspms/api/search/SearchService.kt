/*
 * Declares the search operations: running a query over a set of domain ids, streaming facet values
 * or data set items to an OutputStream, and reindexing.
 */
package com.telteno.fspms.api.search

import com.telteno.common.monitoring.Monitored
import com.telteno.commons.java.spring.security.AdminIsRoot
import com.telteno.fspms.api.security.UserOwnsDomains
import org.springframework.security.access.annotation.Secured
import java.io.OutputStream

@Monitored interface SearchService {
    fun search(query: Query, @UserOwnsDomains vararg domainIds: Long): SearchResults

    /**
     * The results go to out and nothing is returned; formatId, delimiter, offset and limit are
     * null when the caller omits them.
     */
    fun exportFacetValues(
            queryBuilder: QueryBuilder,
            dataSetId: String,
            fieldName: String,
            @UserOwnsDomains domainIds: LongArray,
            out: OutputStream,
            formatId: String? = null,
            delimiter: String? = null,
            offset: Int? = null,
            limit: Int? = null
    )

    fun exportDataSetItems(
            queryBuilder: QueryBuilder,
            dataSetId: String,
            @UserOwnsDomains domainIds: LongArray,
            out: OutputStream,
            formatId: String? = null,
            delimiter: String? = null,
            offset: Int? = null,
            limit: Int? = null
    )

    val hardLimit: Int

    @AdminIsRoot
    @Secured("ROLE_ADMIN")
    fun reindex()
}
