/*
 * Serves the results of published search queries, as JSON search results or as CSV exports of
 * facet values and dataset items. Each endpoint resolves effective domain IDs, either the
 * request's or the caller's own. It then takes the query from the first of those domains that
 * publishes it and runs its builder through SearchServiceImpl across all effective domains. The
 * CSV endpoints stream straight into the servlet response and turn three exception types into
 * status codes with a plain-text message. The JSON endpoint lets exceptions reach the package
 * advice.
 */
package com.telteno.fspms.web.api

import com.telteno.common.json.util.toJson
import com.telteno.common.json.util.toPrettyJson
import com.telteno.common.util.NotFoundException
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.QueryState
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.service.search.SearchQueryServiceImpl
import com.telteno.fspms.service.search.SearchServiceImpl
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcOperations
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import javax.servlet.http.HttpServletResponse

@RestController
@RequestMapping("/api/v1/search/queries")
class SearchQueryController(
    private val searchQueryService: SearchQueryServiceImpl,
    private val searchService: SearchServiceImpl,
    private val jdbcOperations: JdbcOperations
) {

    /**
     * @param catalog catalog ID
     * @param queryId Public query ID
     * @return the search results of the published query having the given ID, as JSON.
     */
    @GetMapping(
        value = ["/{catalog}/{queryId}/results"],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    /**
     * A NotFoundException from getQuery is not caught here, so the package exception advice turns
     * it into a 404 with the message as the body.
     */
    fun getQueryResults(
        @PathVariable catalog: String,
        @PathVariable queryId: String,
        @RequestParam(name = "domainId", required = false) domainIds: LongArray?,
        @RequestParam(name = "prettyFormat", defaultValue = "false") prettyFormat: Boolean
    ): String {
        val effectiveDomainIds = getEffectiveDomainIds(domainIds)
        val builder = getQuery(effectiveDomainIds, catalog, queryId).queryBuilder
        // The same domain list drives both lookup and search, so a query found in one domain still
        // runs against every effective domain.
        val searchResults = searchService.search(builder, *effectiveDomainIds)
        return if (prettyFormat) searchResults.toPrettyJson() else searchResults.toJson()
    }

    @GetMapping(
            value = ["/{catalog}/{queryId}/datasets/{dataSetId}/facets/{fieldName}"],
            produces = ["text/csv"])
    /**
     * Resolves the query as getQueryResults does, then writes one field's facet values of the
     * given dataset as CSV. Format, delimiter, offset and limit are passed on as null when absent.
     */
    fun getFacetValues(
            @PathVariable catalog: String,
            @PathVariable queryId: String,
            @PathVariable dataSetId: String,
            @PathVariable fieldName: String,
            @RequestParam(name = "format", required = false) formatId: String?,
            @RequestParam(name = "delimiter", required = false) delimiter: String?,
            @RequestParam(name = "offset", required = false) offset: Int?,
            @RequestParam(name = "limit", required = false) limit: Int?,
            @RequestParam(name = "domainId", required = false) domainIds: LongArray?,
            response: HttpServletResponse
    ) = withHandlingExceptions(response) {
        val effectiveDomainIds = getEffectiveDomainIds(domainIds)
        val builder = getQuery(effectiveDomainIds, catalog, queryId).queryBuilder
        // Status and headers are set before the output stream is obtained and written, because a
        // servlet response ignores header changes once it is committed.
        response.status = HttpStatus.OK.value()
        response.contentType = "text/csv"
        response.characterEncoding = "UTF-8"
        // The export writes directly into this stream, so the method returns Unit instead of a
        // body.
        val outputStream = response.outputStream
        searchService.exportFacetValues(builder,
                dataSetId, fieldName, effectiveDomainIds, outputStream, formatId, delimiter, offset, limit)
    }

    /**
     * Follows the same flow as getFacetValues, but exports the items of the dataset instead of one
     * field's facet values.
     */
    @GetMapping(value = ["/{catalog}/{queryId}/datasets/{dataSetId}/items"], produces = ["text/csv"])
    fun getDataSetItems(
            @PathVariable catalog: String,
            @PathVariable queryId: String,
            @PathVariable dataSetId: String,
            @RequestParam(name = "format", required = false) formatId: String?,
            @RequestParam(name = "delimiter", required = false) delimiter: String?,
            @RequestParam(name = "offset", required = false) offset: Int?,
            @RequestParam(name = "limit", required = false) limit: Int?,
            @RequestParam(name = "domainId", required = false) domainIds: LongArray?,
            response: HttpServletResponse
    ) = withHandlingExceptions(response) {
        val effectiveDomainIds = getEffectiveDomainIds(domainIds)
        val builder = getQuery(effectiveDomainIds, catalog, queryId).queryBuilder
        response.status = HttpStatus.OK.value()
        response.contentType = "text/csv"
        response.characterEncoding = "UTF-8"
        val outputStream = response.outputStream
        searchService.exportDataSetItems(builder,
                dataSetId, effectiveDomainIds, outputStream, formatId, delimiter, offset, limit)
    }

    /**
     * Inline, so block runs in the caller's frame. Only NotFound, IllegalArgument and Arithmetic
     * exceptions are converted to responses; any other exception propagates.
     */
    private inline fun withHandlingExceptions(response: HttpServletResponse, block: () -> Unit) {
        try {
            // On success the block's Unit is returned; each catch branch also yields Unit after
            // writing the error.
            return block.invoke()
        } catch (e: NotFoundException) {
            writeMessageIfAny(e, HttpStatus.NOT_FOUND, response)
        } catch (e: IllegalArgumentException) {
            writeMessageIfAny(e, HttpStatus.BAD_REQUEST, response)
        } catch (e: ArithmeticException) {
            // An ArithmeticException from the export is answered with 400, like
            // IllegalArgumentException.
            writeMessageIfAny(e, HttpStatus.BAD_REQUEST, response)
        }
    }

    /**
     * Overwrites the status and switches the content type to plain text.
     */
    private fun writeMessageIfAny(e: Throwable, status: HttpStatus, response: HttpServletResponse) {
        response.status = status.value()
        response.contentType = "text/plain"
        // The message is written as UTF-8 bytes only when present; a null message leaves the body
        // empty.
        e.message?.let { response.outputStream.write(it.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Null and empty both mean the caller's own domain, resolved through jdbcOperations. For
     * example, a request with no domainId parameter yields an array holding only the user's
     * domain.
     */
    private fun getEffectiveDomainIds(domainIds: LongArray?) =
            if (domainIds == null || domainIds.isEmpty()) {
                longArrayOf(AuthUtils.getAuthenticatedUserDomainId(jdbcOperations))
            } else {
                domainIds
            }

    /**
     * Tries the domains in request order and returns the first published match. With
     * domainId=3&domainId=7, a query published in both is taken from domain 3.
     */
    private fun getQuery(domainIds: LongArray, catalog: String, queryId: String): QueryState {
        for (domainId in domainIds) {
            searchQueryService.getPublishedQuery(domainId, catalog, queryId)?.let { return it }
        }
        // Reached only when no effective domain publishes the query; the exception carries
        // QueryBuilder's class and the public query ID.
        throw NotFoundException(QueryBuilder::class.java, queryId)
    }

}
