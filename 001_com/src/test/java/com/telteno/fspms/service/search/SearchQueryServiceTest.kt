/*
 * Runs the saved-query service of a SearchContext built on a fresh temporary directory. Queries
 * are saved, read back, published, renamed and deleted under the root domain while the admin token
 * is the current authentication, and a published query is then run through SearchServiceImpl
 * against the reindexed index. The first two tests add their host and alerts and call reindex
 * before they touch the query service, so the search sees those documents. The last test reads the
 * predefined group without any runAs and expects every change to that group to be refused with
 * IllegalArgumentException.
 */
package com.telteno.fspms.service.search

import com.telteno.commons.java.spring.security.SecurityContextUtils
import com.telteno.fspms.api.policy.DefinitionScope
import com.telteno.fspms.api.search.AlertField
import com.telteno.fspms.api.search.CommonField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.QueryBuilder
import com.telteno.fspms.api.search.QueryBuilderLink
import com.telteno.fspms.api.search.SearchQueryService
import com.telteno.fspms.api.search.SortOrder
import com.telteno.fspms.api.search.UnknownField
import com.telteno.fspms.api.search.facetWithAllStats
import com.telteno.fspms.api.users.Language
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.service.search.SearchContext.Companion.ROOT_ID
import com.telteno.fspms.service.search.index.SolrIndexService
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken

/**
 * SearchQueryServiceImpl keeping the saved queries of web reporting in the database, and the saved
 * queries run by SearchServiceImpl as the search query API runs them.
 */
class SearchQueryServiceTest {

    /**
     * JUnit injects a new directory for each test method and removes it afterwards, so no saved
     * query or indexed document carries over from one test to the next.
     */
    @TempDir
    lateinit var dataPath: Path

    /**
     * Every save, publish and delete runs under this authentication through
     * SecurityContextUtils.runAs; its user belongs to ROOT_ID, the domain that every call here
     * passes.
     */
    private val admin = UsernamePasswordAuthenticationToken(
        User(5, "admin", ROOT_ID, true, "", AuthUtils.INTERNAL_USER_ROLE, Language.EN, null), "", AuthUtils.INTERNAL_USER_ROLE)

    /**
     * The query saved in the first test and refused in the last one: host documents faceted on
     * their display name, at most ten of them, sorted descending by that name.
     */
    private val infectedHosts = QueryBuilder("infected-hosts", "Infected hosts").apply {
        filters.add(CommonField.TYPE to "host")
        facetWithAllStats(HostField.HOST_DISPLAY_NAME)
        documentsLimit = 10
        sortBy(HostField.HOST_DISPLAY_NAME, SortOrder.DESC)
        // The child query is joined from the host's ID to the alert's HOST_ID and drops alerts
        // named Old.Infection, so of the two alerts the first test adds, only EICAR-Test-File
        // comes back.
        children.add(QueryBuilderLink(CommonField.ID to CommonField.HOST_ID, QueryBuilder("infections",
                negativeFilters = mutableListOf(AlertField.INFECTION_NAME to "Old.Infection")).apply {
            filters.add(CommonField.TYPE to "alert")
            documentsLimit = 10
        }))
    }

    @Test
    fun aSavedQueryComesBackWholeIsPublishedOnRequestAndRunsOnTheIndex() {
        // use closes the context when the block ends, whether the assertions pass or throw.
        SearchContext(dataPath).use { search ->
            val host = search.addHost("alpha-ws")
            search.addInfectionAlert(host, "EICAR-Test-File", System.currentTimeMillis())
            search.addInfectionAlert(host, "Old.Infection", System.currentTimeMillis())
            // Must follow both addInfectionAlert calls: the search below relies on this call
            // having indexed the host and both alerts.
            search.bean<SolrIndexService>().reindex()
            val queries = search.bean<SearchQueryService>()

            SecurityContextUtils.runAs(admin) {
                queries.save(ROOT_ID, "reports", infectedHosts)
                val saved = queries.getQuery(ROOT_ID, "reports", "infected-hosts")!!
                assertEquals(infectedHosts, saved.queryBuilder)
                assertFalse(saved.isPublished)
                // Publishing takes only the group and the id, no domain; the query starts
                // unpublished, as the assertion above checks.
                queries.publish("reports", "infected-hosts")
                assertTrue(queries.getQuery(ROOT_ID, "reports", "infected-hosts")!!.isPublished)
                // Saving again under the same id replaces the stored query: the next two
                // assertions show the new name, the published flag kept, and a group list of one
                // entry rather than two.
                queries.save(ROOT_ID, "reports", infectedHosts.copy(name = "Renamed"))
                val renamed = queries.getQuery(ROOT_ID, "reports", "infected-hosts")!!
                assertEquals("Renamed" to true, renamed.queryBuilder.name to renamed.isPublished)
                assertEquals(listOf("Renamed"), queries.getQueries(ROOT_ID).getValue("reports").map { it.queryBuilder.name })

                // The search returns one result per query level, destructured here as the parent's
                // host result and the linked child's alert result.
                val (hosts, alerts) = search.bean<SearchServiceImpl>().search(
                    queries.getPublishedQuery(ROOT_ID, "reports", "infected-hosts")!!.queryBuilder, ROOT_ID)
                // There is one bucket, alpha-ws with count 1, because the TYPE filter admits only
                // the single host document.
                assertEquals(listOf("alpha-ws" to 1L), hosts.facets.single().buckets.map { it.value to it.count })
                assertEquals(listOf("EICAR-Test-File"), alerts.items.map { it[AlertField.INFECTION_NAME] })

                queries.delete(ROOT_ID, "reports", "infected-hosts")
                // After delete, the read returns null instead of throwing.
                assertNull(queries.getQuery(ROOT_ID, "reports", "infected-hosts"))
            }
        }
    }

    /** A not-equals filter on a field the index doesn't know is dropped when the stored query is read. */
    @Test
    fun aStoredQueryRunsWithoutItsNotEqualsFilterOnAnUnknownField() {
        SearchContext(dataPath).use { search ->
            search.addInfectionAlert(search.addHost("alpha-ws"), "EICAR-Test-File", System.currentTimeMillis())
            search.bean<SolrIndexService>().reindex()
            val queries = search.bean<SearchQueryService>()

            SecurityContextUtils.runAs(admin) {
                queries.save(ROOT_ID, "reports", QueryBuilder("alerts", negativeFilters = mutableListOf(UnknownField to "x")).apply {
                    filters.add(CommonField.TYPE to "alert")
                    documentsLimit = 10
                })
                val saved = queries.getQuery(ROOT_ID, "reports", "alerts")!!.queryBuilder
                // The stored negative filter on UnknownField is gone from the builder that comes
                // back, so this builder is no longer equal to the one that was saved.
                assertEquals(emptyList(), saved.negativeFilters)
                // single() holds because the query has no children, so the search yields only the
                // alert result; with the filter gone, the one EICAR alert matches.
                val alerts = search.bean<SearchServiceImpl>().search(saved, ROOT_ID).single()
                assertEquals(listOf("EICAR-Test-File"), alerts.items.map { it[AlertField.INFECTION_NAME] })
            }
        }
    }

    @Test
    fun thePredefinedQueriesCanBeReadButNotChanged() {
        SearchContext(dataPath).use { search ->
            val queries = search.bean<SearchQueryService>()

            // This read runs outside runAs; the predefined queries are present in a fresh context
            // without any save.
            val summary = queries.getQuery(ROOT_ID, "predefined", "summary")!!
            assertEquals(DefinitionScope.PREDEFINED to true, summary.definitionScope to summary.isPublished)
            // The predefined group lists exactly these two ids, in this order.
            assertEquals(listOf("summary", "top-missing-security-updates"),
                queries.getQueries(ROOT_ID).getValue("predefined").map { it.queryBuilder.id })
            // An id outside the predefined set reads as null in that group.
            assertNull(queries.getQuery(ROOT_ID, "predefined", "infected-hosts"))
            // All three changes are refused with IllegalArgumentException, and no runAs is active
            // here.
            assertFailsWith<IllegalArgumentException> { queries.save(ROOT_ID, "predefined", infectedHosts) }
            assertFailsWith<IllegalArgumentException> { queries.delete(ROOT_ID, "predefined", "summary") }
            assertFailsWith<IllegalArgumentException> { queries.publish("predefined", "summary") }
        }
    }
}
