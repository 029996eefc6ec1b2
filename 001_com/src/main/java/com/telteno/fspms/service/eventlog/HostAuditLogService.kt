/*
 * Turns host additions, moves and removals in the domain tree into host audit log entries, and
 * keeps the read position of that log in system configuration. Each of the three asynchronous
 * event listeners reduces its event to a map from host to a DomainPath that holds the node path
 * and the readable parent path. It then hands that map to addLogEntries, which builds one
 * HostAuditLogEntry per host and writes it through the host audit event log service. Registration
 * entries first refresh the host's product status info from the domain tree, so getProduct sees
 * current versions.
 */
package com.telteno.fspms.service.eventlog

import com.telteno.common.account.NodePathUtils
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.toJson
import com.telteno.common.sysconf.SystemConfig
import com.telteno.common.util.ResourceUtils
import com.telteno.fspm.platform.OperatingSystem
import com.telteno.fspms.api.domain.Domain
import com.telteno.fspms.api.domain.DomainNodeType
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.DomainTreeUtils
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.installation.Product
import com.telteno.fspms.domain.DomainPath
import com.telteno.fspms.domain.DomainTreeRepository
import com.telteno.fspms.domain.DomainsAddedEvent
import com.telteno.fspms.domain.DomainsMovedEvent
import com.telteno.fspms.domain.InheritedDomainsRemovedEvent
import com.telteno.fspms.domain.OsRepository
import com.telteno.fspms.service.eventlog.init.EventLogServiceFactory
import com.telteno.fspms.service.search.SearchServiceSetting
import java.time.Clock
import java.util.Locale
import org.apache.commons.collections4.BidiMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class HostAuditLogService(
    eventLogServiceFactory: EventLogServiceFactory,
    osRepository: OsRepository,
    private val domainTree: DomainTree,
    private val domainTreeRepository: DomainTreeRepository,
    private val systemConfig: SystemConfig, private val clock: Clock
) : AbstractEventsLogReader<HostAuditLogEntry>() {

    override val logger: Logger = LoggerFactory.getLogger(HostAuditLogService::class.java)

    override val eventLogService = eventLogServiceFactory.getHostAuditService()

    /**
     * addLogEntries looks this up in reverse to turn a host's operating system into its numeric
     * key; it is read once, when the service is built.
     */
    private val osDictionary: BidiMap<Int, OperatingSystem> = osRepository.osDictionary

    @Async
    @EventListener
    fun domainsAdded(event: DomainsAddedEvent) {
        // Keeps only hosts whose repository node path names a parent and whose domain path
        // resolves, so a host added without a parent logs nothing here. If a host appears twice,
        // toMap keeps the last pair.
        val hostsToTargetPaths = event.domains.asSequence()
            .filter { it.type == DomainNodeType.HOST }.map { it as Host to domainTreeRepository.getNodePath(it.id) }
            .filter { NodePathUtils.extractParentId(it.second).isPresent }
            .map { it.first to domainTree.getDomainPath(it.first.id) }
            .filter { it.second.isPresent }
            .map { it.first to getDomainPathToRoot(it.second.get()) }
            .toMap()

        addLogEntries(hostsToTargetPaths, EventLogEntryType.HOST_REGISTERED)
    }

    @Async
    @EventListener
    fun domainsMoved(event: DomainsMovedEvent) {
        // Only moves out of a path with no parent count as a registration. The move's target path
        // becomes the node path instead of one rebuilt from the domains.
        val hostsToTargetPaths = event.moves.asSequence().filter {
            NodePathUtils.extractParentId(it.sourcePath).isEmpty
        }.map {
            domainTree.getDomainPath(it.domainId) to it.targetPath
        }.filter {
            it.first.isPresent
        }.map {
            it.first.get() to it.second
        }.filter {
            // The resolved path ends with the moved node itself, so its last element decides
            // whether it is a host.
            it.first.last().type == DomainNodeType.HOST
        }.map {
            it.first.last() as Host to getDomainPathToRoot(it.first, it.second)
        }.toMap()

        addLogEntries(hostsToTargetPaths, EventLogEntryType.HOST_REGISTERED)
    }

    private fun getDomainPathToRoot(domainsToRoot: List<Domain>, nodePath: String? = null): DomainPath {
        // Drops the last element, the host itself, so for [root, A, host] the display path covers
        // only root and A.
        val displayPath = DomainTreeUtils.getDisplayPath(
            domainsToRoot.subList(0, domainsToRoot.lastIndex).toTypedArray()
        )

        return DomainPath(
            nodePath = nodePath ?: DomainTreeUtils.getNodePath(domainsToRoot.toTypedArray()),
            parentDisplayPath = displayPath
        )
    }

    @Async
    @EventListener
    fun domainsRemoved(event: InheritedDomainsRemovedEvent) {
        // The event already carries each host's path, so removed hosts need no tree lookup.
        val hostsToTargetPaths = event.domainsToPaths.filter {
            it.key.type == DomainNodeType.HOST
        }.map { it.key as Host to it.value }
            .toMap()

        addLogEntries(hostsToTargetPaths, EventLogEntryType.HOST_REMOVED)
    }

    private fun addLogEntries(
        hostsToTargetPaths: Map<Host, DomainPath>,
        eventLogEntryType: EventLogEntryType
    ) = hostsToTargetPaths.forEach { entry ->
        val host = entry.key

        // Status info is refreshed only for registered hosts
        val product = getProduct(host, eventLogEntryType == EventLogEntryType.HOST_REGISTERED)

        // An id of 0 is logged as no operating system; any other system is mapped back to its
        // dictionary key.
        val targetOperatingSystemId =
            if (host.operatingSystem.id == 0) null else osDictionary.getKey(host.operatingSystem)

        val eventTimestamp = when (eventLogEntryType) {
            // A registration keeps the host's last connection time when it is known; removals
            // always use the clock's current time.
            EventLogEntryType.HOST_REGISTERED -> host.lastConnectionTime ?: clock.millis()
            else -> clock.millis()
        }

        val nodePath = entry.value.nodePath
        val parentDisplayPath = entry.value.parentDisplayPath

        eventLogService.log(
            HostAuditLogEntry(
                hostIdentity = host.hostIdentity,
                displayName = host.toString(),
                domainPath = nodePath,
                product = product,
                operatingSystem = targetOperatingSystemId,
                readableParentPath = parentDisplayPath,
                timestamp = eventTimestamp,
                type = eventLogEntryType
            )
        )
    }

    private fun getProduct(host: Host, isAdded: Boolean): String {
        if (isAdded) {
            // Refresh the host status info for all known product OIDs
            val allProductStatusInfoOids = Product.values().map { it.versionOid.fullCode }.toSet()
            host.updateStatusInfo(domainTree.getStatusInfo(host.id, allProductStatusInfoOids))
        }

        // Picks the first product in enum order that has status info, or returns an empty string
        // if none has any. A product whose status info is 5.1 yields its English resource name, a
        // space, then 5.1.
        val status = Product.values().firstOrNull { p -> host.getStatusInfo(p.versionOid.fullCode) != null } ?: return ""
        return ResourceUtils.getResourceString(Product::class.java, status.name, Locale.ENGLISH) + " " +
            host.getStatusInfo(status.versionOid.fullCode)
    }

    /**
     * Stores the position as JSON under the same setting that lastPosition reads, so reading
     * resumes from there.
     */
    override fun updateLastPosition(logPosition: EventLogPosition) {
        systemConfig.setSetting(
            SearchServiceSetting.HOST_AUDIT_ENTRIES_LOG_POSITION, logPosition.toJson()
        )
    }

    override val lastPosition: EventLogPosition
        get() {
            // A missing setting, or JSON that parses to null, makes reading start again from the
            // beginning of the log.
            val positionJson = systemConfig.getSetting(SearchServiceSetting.HOST_AUDIT_ENTRIES_LOG_POSITION)
            return if (positionJson != null)
                JsonUtils.fromJson<EventLogPosition>(positionJson, EventLogPosition::class.java) ?: EventLogPosition.FROM_START
            else EventLogPosition.FROM_START
        }
}
