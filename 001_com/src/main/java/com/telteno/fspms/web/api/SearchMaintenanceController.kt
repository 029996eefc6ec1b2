/*
 * Offers one maintenance endpoint that disposes inconsistent missing software updates, then
 * re-indexes the latest host software updates. It reports the count returned by the disposal step.
 */
package com.telteno.fspms.web.api

import com.telteno.fspms.service.eventlog.EventLogMaintenanceService
import com.telteno.fspms.service.search.index.SolrIndexService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/v1/search/maintenance")
class SearchMaintenanceController(
        private val eventLogMaintenanceService: EventLogMaintenanceService,
        private val solrIndexService: SolrIndexService) {

    /**
     * Disposes inconsistent missing software updates and re-indexes the latest host software updates.
     */
    @GetMapping(path = ["/inconsistent-swup-docs"])
    fun disposeInconsistentSwupDocuments(): String {
        val updatesCount = eventLogMaintenanceService.disposeInconsistentMissingUpdates()
        // Runs only after disposal returns, so an exception during disposal skips the re-indexing.
        solrIndexService.indexLatestHostSoftwareUpdates()
        return "Found and fixed updates: $updatesCount"
    }

}
