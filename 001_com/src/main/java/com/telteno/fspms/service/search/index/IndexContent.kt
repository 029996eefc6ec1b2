/*
 * Holds a search result's hit count, its documents, and domain ids that are left out of JSON when
 * empty.
 */
package com.telteno.fspms.service.search.index

import com.fasterxml.jackson.annotation.JsonInclude

data class IndexContent(
    val numFound: Long,
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    val domainIds: List<Long>,
    val docs: List<Map<String, Any?>>
)
