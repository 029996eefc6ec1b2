/*
 * Exposes JSON views of the search index content and an endpoint that triggers a full reindex. The
 * search endpoint picks a domain scope: all domains for a root-access caller who names none,
 * otherwise the requested domains or the caller's own domain. It fetches documents through
 * SearchIndexContentService and can strip system fields. It can also keep only documents whose
 * discovery time is later than their stopped-reporting time. The result is returned as compact or
 * pretty JSON.
 */
package com.telteno.fspms.web.api

import com.telteno.common.json.util.toJson
import com.telteno.common.json.util.toPrettyJson
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.SearchField
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.SwupUpdateField
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.service.search.get
import com.telteno.fspms.service.search.index.IndexContent
import com.telteno.fspms.service.search.index.SearchIndexContentService
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.util.Date

/**
 * The only value of the filter parameter that changes the output; it selects
 * onlyMissingSecondTime.
 */
const val FILTER_MISSING_SECOND_TIME = "missing_second_time"

@RestController
@RequestMapping("/api/v1/search")
class SearchIndexContentController(
    private val searchIndexContentService: SearchIndexContentService,
    private val searchService: SearchService,
) {

    /**
     * Returns the current Solr index content.
     *
     * @param limit restricts the number of results
     * @param documentType restricts the results to this type of documents
     * @param domainIds filter the data by the domain ID
     * @param systemFields include system fields (fields list, domain ID and version)
     */
    @GetMapping(path = ["index"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun search(
        @RequestParam(value = "limit", defaultValue = "1000") limit: Int,
        @RequestParam(value = "domainId", defaultValue = "") domainIds: LongArray,
        @RequestParam(value = "type", defaultValue = "") documentType: String,
        @RequestParam(value = "systemFields", defaultValue = "true") systemFields: Boolean,
        @RequestParam(value = "prettyFormat", defaultValue = "false") prettyFormat: Boolean,
        @RequestParam(value = "filter", defaultValue = "") filter: String
    ): String {
        // An empty domain list reads across all domains only when the caller has root-domain
        // access; every other case is filtered by domain.
        val indexContent = if (domainIds.isEmpty() && AuthUtils.authenticatedUserHasRootDomainAccess()) {
            searchIndexContentService.getDocuments(limit, documentType)
        } else {
            // For a caller without root access who passes no domainId, this falls back to the
            // caller's own domain.
            val ids = domainIdsOrUserDomainId(domainIds)
            searchIndexContentService.getDocuments(limit, documentType, *ids)
        }.let {
            // Stripping fields only changes each document's key map; numFound keeps the value the
            // service returned.
            if (systemFields) it else it.withoutFields(CommonField.FIELDS, CommonField.DOMAIN_ID, CommonField.VERSION)
        }.let {
            // Any other filter value, including the default empty string, leaves the documents
            // unfiltered.
            if (filter == FILTER_MISSING_SECOND_TIME) it.onlyMissingSecondTime() else it
        }
        return if (prettyFormat) indexContent.toPrettyJson() else indexContent.toJson()
    }

    /**
     * Empty input becomes a one-element array holding the authenticated user's domain; non-empty
     * input is returned unchanged.
     */
    private fun domainIdsOrUserDomainId(domainIds: LongArray) = if (domainIds.isEmpty()) {
        longArrayOf(AuthUtils.getAuthenticatedUserDomainId())
    } else domainIds

    /**
     * Keys are matched against each excluded field's fieldName, so every document loses any key
     * equal to one of those names.
     */
    private fun IndexContent.withoutFields(vararg excludedFields: SearchField) : IndexContent {
        val destination = this.docs.map { document ->
            val excludedNames = excludedFields.map { it.fieldName }
            document.filterKeys { fieldName -> fieldName !in excludedNames }
        }
        return this.copy(docs = destination)
    }

    /**
     * Keeps a document only when both discovery-time fields are present and the host discovery
     * time is strictly later. For example, discovery at 10:05 with stopped-reporting at 10:00 is
     * kept; equal times or a missing field drop the document.
     */
    private fun IndexContent.onlyMissingSecondTime() : IndexContent {
        val missingSecondTimeDocs = this.docs.filter { document ->
            val discoveryTime = document[SwupUpdateField.SWUP_HOST_DISCOVERY_TIME]
            discoveryTime?.let {
                val stopMissingTime = document[SwupUpdateField.SWUP_HOST_STOPPED_REPORTING_DISCOVERY_TIME]
                // Both values are cast to Date, so a non-Date value in either field throws
                // ClassCastException.
                stopMissingTime?.let { (discoveryTime as Date).after(stopMissingTime as Date) } ?: false
            } ?: false
        }
        // Unlike withoutFields, this resets numFound to the filtered document count.
        return this.copy(numFound = missingSecondTimeDocs.size.toLong(), docs = missingSecondTimeDocs)
    }

    /**
     * Rebuilds the search index.
     */
    @GetMapping(path = ["reindex"])
    fun reindex(): String {
        // The confirmation text is returned only after searchService.reindex() returns; an
        // exception there propagates instead.
        searchService.reindex()
        return "Re-indexing is complete"
    }

}
