/*
 * Builds two report payloads from search counts and table queries: a single host's details, and a
 * weekly digest for a domain. Host details come from one host document plus alert and
 * missing-update tables fetched from ReportTableService with the same host id. The digest combines
 * host counts by state, host counts by issue, and two top-10 lists, all over the same one-week
 * range. The number of days that makes virus definitions outdated is held in a volatile field. It
 * is seeded from DbUpdateService once and then replaced by the Spring event listener, so each
 * issue count uses whatever value was last published.
 */
package com.telteno.fspms.reporting.service

import com.telteno.fspms.api.dbupdate.DbUpdateService
import com.telteno.fspms.api.domain.HostConnectionStatus
import com.telteno.fspms.api.search.HostAuditField
import com.telteno.fspms.api.search.HostField
import com.telteno.fspms.api.search.RelativeBoundary
import com.telteno.fspms.api.search.RelativeBoundaryType
import com.telteno.fspms.api.search.SearchDocument
import com.telteno.fspms.api.search.SearchService
import com.telteno.fspms.api.search.TimeRange
import com.telteno.fspms.api.search.filter
import com.telteno.fspms.api.search.filterByType
import com.telteno.fspms.api.search.filterTime
import com.telteno.fspms.api.search.limit
import com.telteno.fspms.api.search.noDocuments
import com.telteno.fspms.api.search.returnFields
import com.telteno.fspms.api.search.valueIn
import com.telteno.fspms.reporting.dto.HostDetails
import com.telteno.fspms.reporting.dto.HostIssueType
import com.telteno.fspms.reporting.dto.HostState
import com.telteno.fspms.reporting.dto.SummaryData
import com.telteno.fspms.reporting.dto.emptyHostDetails
import com.telteno.fspms.service.dbupdate.OutdatedVirusDbPeriodUpdatedEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service

@Service
class CompoundReportService(private val searchService: SearchService,
                            private val tableService: ReportTableService,
                            dbUpdateService: DbUpdateService) {

    @Volatile
    private var outdatedVirusDbDays = dbUpdateService.outdatedDays

    /**
     * Spring invokes this for each published OutdatedVirusDbPeriodUpdatedEvent; only later
     * getHostsByIssues calls pick up the new day count.
     */
    @EventListener
    fun outdatedVirusDbPeriodListener(event: OutdatedVirusDbPeriodUpdatedEvent) {
        outdatedVirusDbDays = event.days
    }

    fun getHostDetails(hostId: Long): HostDetails {
        // Requests every HostField value, so getHostProperties below can read any field it needs
        // from the single document.
        val query = HostField.values().asList().let { fields ->
            filterByType("host").returnFields(*fields.toTypedArray()).limit(1)
        }
        val results = searchService.search(query, hostId)
        // An unknown host returns the shared emptyHostDetails, and neither table query on
        // tableService runs.
        if (results.items.isEmpty()) return emptyHostDetails
        val hostDocument = results.items.first()
        return HostDetails(
            hostName = hostDocument.hostName,
            properties = getHostProperties (hostDocument),
            alerts = tableService.getHostAlerts(hostId),
            softwareUpdates = tableService.getAllMissingSoftwareUpdates(hostId))
    }

    fun getWeeklyDigest(domainId: Long): SummaryData {
        // A relative range of one week back; the same range is passed to all four digest sections
        // so their counts cover the same period.
        val week = TimeRange(RelativeBoundary(1, RelativeBoundaryType.WEEKS))
        return SummaryData (hostsByState = getHostsByState(week, domainId),
                            hostsByIssues = getHostsByIssues(week, domainId),
                            topInfections = tableService.getTopInfectionsForWeeklyDigestReport(10, week, domainId),
                            topDiscoveredUpdates = tableService.getDiscoveredSoftwareUpdates(10, week, domainId))
    }

    /**
     * Only numFound of each result is read. CONNECTED is a current-status count not bounded by
     * time, while REGISTERED and DELETED count first-seen and deletion times that fall inside the
     * range.
     */
    private fun getHostsByState(timeRange: TimeRange, domainId: Long): Map<HostState, Long> {
        val connectedHosts = filterByType("host")
            .filter(HostField.CONNECTION_STATUS to HostConnectionStatus.CONNECTED.id)
        val connectedHostResults = searchService.search(connectedHosts.noDocuments(), domainId)

        val registeredHosts = filterByType("host")
            .filterTime(HostAuditField.FIRST_SEEN_TIME to timeRange)
        val registeredHostResults = searchService.search(registeredHosts.noDocuments(), domainId)

        // Deleted hosts are stored under their own document type, so they are queried separately
        // from live hosts.
        val deletedHosts = filterByType("deleted_host")
            .filterTime(HostAuditField.DELETION_TIME to timeRange)
        val deletedHostResults = searchService.search(deletedHosts.noDocuments(), domainId)

        return mapOf(HostState.CONNECTED to connectedHostResults.numFound,
                     HostState.REGISTERED to registeredHostResults.numFound,
                     HostState.DELETED to deletedHostResults.numFound)
    }

    /**
     * Each issue is counted by its own search, restricted to connected hosts in the given domain.
     * The map holds one entry per issue type and is keyed by HostIssueType.
     */
    fun getHostsByIssues(timeRange: TimeRange, domainId: Long): Map<HostIssueType, Long> {
        val rtsDisabledHosts = filterByType("host")
            .filter(HostField.CONNECTION_STATUS to "connected")
            .filter(HostField.RTS_ENABLED to "false")
        val rtsDisabledResults = searchService.search(rtsDisabledHosts.noDocuments(), domainId)

        val fwDisabledHosts = filterByType("host")
            .filter(HostField.CONNECTION_STATUS to "connected")
            .filter(HostField.FIREWALL_ENABLED.valueIn(listOf("false", "disabledByGpo")))
        val fwDisabledResults = searchService.search(fwDisabledHosts.noDocuments(), domainId)

        // Range ending the configured number of days ago: definitions not updated since then are outdated
        val outdatedDbDays = TimeRange(to = RelativeBoundary(outdatedVirusDbDays, RelativeBoundaryType.DAYS))
        // For example, with outdatedVirusDbDays = 7 the range has only an upper bound seven days
        // back. A host last updated ten days ago matches; one updated three days ago does not.
        val fwOutdatedDbHosts = filterByType("host")
            .filter(HostField.CONNECTION_STATUS to "connected")
            .filterTime(HostField.VIRUS_DEFINITIONS_UPDATED to outdatedDbDays)
        val fwOutdatedDbResults = searchService.search(fwOutdatedDbHosts, domainId)

        val noSecurityCloudConnHosts = filterByType("host")
            .filter(HostField.CONNECTION_STATUS to "connected")
            .filter(HostField.SECURITY_CLOUD_DISCONNECTED to "true")
        val noSecurityCloudConnResults = searchService.search(noSecurityCloudConnHosts.noDocuments(), domainId)

        return mapOf(HostIssueType.RTS_DISABLED to rtsDisabledResults.numFound,
                     HostIssueType.FW_DISABLED to fwDisabledResults.numFound,
                     HostIssueType.OUTDATED_VIRUS_DB to fwOutdatedDbResults.numFound,
                     HostIssueType.NO_SECURITY_CLOUD_CONN to noSecurityCloudConnResults.numFound)
    }

    /**
     * Keys are each field's fieldName. Date, version and firewall entries pass a formatter lambda
     * to getLocalizedProperty, and the others use its default formatting.
     */
    private fun getHostProperties (document: SearchDocument): Map<String, Any> =
        mapOf(HostField.LAST_CONNECTION_TIME.fieldName to
                document.getLocalizedProperty(HostField.LAST_CONNECTION_TIME) { document.getDateValue(it) },
              HostField.VIRUS_DEFINITIONS_VERSION.fieldName to
                document.getLocalizedProperty(HostField.VIRUS_DEFINITIONS_VERSION) { document.getStringValue(it) },
              HostField.POLICY_IN_USE.fieldName to document.getLocalizedProperty(HostField.POLICY_IN_USE),
              HostField.HOST_OS.fieldName to document.getLocalizedProperty(HostField.HOST_OS),
              HostField.PRODUCT.fieldName to document.getLocalizedProperty(HostField.PRODUCT),
              HostField.HOST_DNS_NAMES.fieldName to document.getLocalizedProperty(HostField.HOST_DNS_NAMES),
              HostField.HOST_IP_ADDRESSES.fieldName to document.getLocalizedProperty(HostField.HOST_IP_ADDRESSES),
              HostField.HOST_IDENTITY.fieldName to document.getLocalizedProperty(HostField.HOST_IDENTITY),
              HostField.AD_DISTINGUISHED_NAME.fieldName to document.getLocalizedProperty(HostField.AD_DISTINGUISHED_NAME),
              HostField.RTS_ENABLED.fieldName to document.getLocalizedProperty(HostField.RTS_ENABLED),
              HostField.FIREWALL_ENABLED.fieldName to
                document.getLocalizedProperty(HostField.FIREWALL_ENABLED) {
                    // Joins the firewall status and profile and drops blank parts, so "false" with
                    // "Domain" gives "false, Domain", and "true" with a blank profile gives just
                    // "true".
                    listOf(document.getStringValue(it), document.getStringValue(HostField.FIREWALL_PROFILE)).filter{ str -> str.isNotBlank() }.joinToString(", ")
                },
              HostField.SOFTWARE_UPDATER_STATUS.fieldName to document.getLocalizedProperty(HostField.SOFTWARE_UPDATER_STATUS))
}
