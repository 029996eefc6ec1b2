/*
 * Stores archives of quarantined objects uploaded by hosts and lists a domain's quarantined
 * objects with their local archive and upload-operation status. An upload records the host's last
 * connection time, then streams the content to a temporary path that storage either completes or
 * cancels. Listing gathers four inputs first: upload-operation statuses keyed by object and host,
 * the hosts' quarantined objects, the stored archive names and the domain's hosts. It then matches
 * these by object id and host id. Deletion removes a stored archive and cancels its host
 * operation, each only when its argument is given.
 */
package com.telteno.fspms.service.quarantine

import com.fasterxml.jackson.core.type.TypeReference
import com.telteno.common.json.util.JsonUtils
import com.telteno.commons.java.spring.remoting.streaming.StreamedObjectsUtils
import com.telteno.fspms.api.domain.DomainTree
import com.telteno.fspms.api.domain.DomainTreeReader
import com.telteno.fspms.api.domain.Host
import com.telteno.fspms.api.operations.HostOperationStatus
import com.telteno.fspms.api.operations.OperationQueries
import com.telteno.fspms.api.operations.OperationService
import com.telteno.fspms.api.operations.RemoteOperationType
import com.telteno.fspms.api.quarantine.HostQuarantineObjectsReader
import com.telteno.fspms.api.quarantine.HostQuarantinedObject
import com.telteno.fspms.api.quarantine.LocalQuarantineService
import com.telteno.fspms.api.quarantine.LocalQuarantinedObject
import com.telteno.fspms.api.quarantine.QuarantineOperationType
import com.telteno.fspms.api.quarantine.QuarantineService
import com.telteno.fspms.api.quarantine.QuarantinedObjectArchive
import com.telteno.fspms.domain.HostConnectionInfoRepository
import com.telteno.fspms.domain.LastConnectionTimeUpdate
import com.telteno.fspms.utils.reactive.FileWrite
import java.io.OutputStream
import java.time.Clock
import org.reactivestreams.Publisher
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.stereotype.Service
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class LocalQuarantineServiceImpl(
    val connectionInfoRepository: HostConnectionInfoRepository,
    val operationService: OperationService,
    val hostQuarantineService: QuarantineService,
    val quarantineStorage: LocalQuarantineStorage,
    val domainTree: DomainTree,
    val clock: Clock
) : LocalQuarantineService {
    /**
     * Map key joining object id and host id, so equal object ids on different hosts stay apart;
     * data-class equality makes it usable in maps.
     */
    data class QuarantinedObjectKey(val objectId: Int, val hostId: Long)

    fun putObjectArchive(
        host: Host,
        objectId: Int,
        content: Publisher<DataBuffer>
    ): Mono<Void> {
        return Mono.just(host)
            .onErrorResume { error ->
                Flux.from(content)
                    .doOnNext(DataBufferUtils.releaseConsumer())
                    .then(Mono.error(error))
            }
            .doOnNext {
                // The host's last connection time is set to the clock's current millis before any
                // content is written.
                connectionInfoRepository.updateLastConnectionTimes(
                    LastConnectionTimeUpdate(it.id, clock.millis())
                )
            }
            .flatMap {
                // Content goes to a temporary archive path first; storage moves it into place on
                // success or discards it through cancelUploading otherwise.
                FileWrite.write().content(content)
                    .toPath { quarantineStorage.getTempArchivePath(host.hostIdentity, objectId) }
                    .onSuccess { path ->
                        quarantineStorage.completeUploading(path, host.hostIdentity, objectId)
                    }
                    .otherwise { path -> quarantineStorage.cancelUploading(path) }
                    .onErrorConsumeContent()
                    .build()
            }
    }

    override fun getLocalQuarantinedObjects(domainId: Long): List<LocalQuarantinedObject> {
        // Statuses of upload operations, keyed the same way as the objects below, so the later
        // filter and map can look each object up.
        val quarantinedObjectsStatus = getQuarantineObjectStatus(domainId)

        val hostQuarantineObjects = HostQuarantineObjectsReader(hostQuarantineService, domainId).list
        val archiveNames = quarantineStorage.getObjectArchiveNames()
        val hostsByIds = getHosts(domainId)
        val archivesByKeys = mutableMapOf<QuarantinedObjectKey, String>()

        // Objects without an object id are dropped; getValue throws if an object's host id is not
        // among the domain tree's hosts.
        return hostQuarantineObjects.asSequence()
            .filter { it.quarantined.objectId != null }
            .map { getUniqueKey(it) to it }
            // Remember the stored archive name of every object that has one
            .onEach { (key, o) ->
                val hostIdentity = hostsByIds.getValue(o.hostId).identity
                val archiveName = QuarantinedObjectArchive.getArchiveName(hostIdentity, o.quarantined.objectId)
                // Only archives actually present in storage are recorded, so archivesByKeys lacks
                // keys for objects with no uploaded archive.
                if (archiveNames.contains(archiveName)) {
                    archivesByKeys[key] = archiveName
                }
            }
            .filter(LocalQuarantineServiceImplGetLocalQuarantinedObjectsClosure4(archivesByKeys, quarantinedObjectsStatus))
            .map(LocalQuarantineServiceImplGetLocalQuarantinedObjectsClosure5(archivesByKeys, quarantinedObjectsStatus))
            .toList()
    }

    override fun getObjectArchive(objectArchiveName: String, outputStream: OutputStream) {
        quarantineStorage.loadObjectArchive(objectArchiveName, outputStream)
    }

    /**
     * The two arguments are handled independently; when both are null nothing happens.
     */
    override fun deleteObject(hostId: Long, objectArchiveName: String?, operationId: Long?) {
        if (objectArchiveName != null) {
            quarantineStorage.deleteObjectArchive(objectArchiveName)
        }
        if (operationId != null) {
            operationService.cancelHostOperation(hostId, operationId)
        }
    }

    /**
     * Keeps remote quarantine operations in the domain whose first task has the upload action
     * type; when several share a key, associate keeps the last one.
     */
    private fun getQuarantineObjectStatus(domainId: Long): Map<QuarantinedObjectKey, HostOperationStatus> {
        val operationsStatusQuery = OperationQueries.getHostOperationsStatusQuery(operationService,
            RemoteOperationType.REMOTE_QUARANTINE_ACTION.typeOid, domainId)

        return StreamedObjectsUtils.queryList(operationsStatusQuery)
            .map { hostOperationStatus ->
                getOperationProperties(hostOperationStatus) to hostOperationStatus
            }
            .filter { (properties, _) -> properties["action_type"] == QuarantineOperationType.UPLOAD.action }
            .associate { (properties, operationStatus) ->
                QuarantinedObjectKey(properties["object_id"] as Int, operationStatus.hostId) to operationStatus
            }
    }

    private fun getHosts(domainId: Long): Map<Long, Host> {
        val hostsByIds = mutableMapOf<Long, Host>()
        // Visits every node of the domain tree and keeps only Host nodes, indexed by id.
        DomainTreeReader { domainTree.getTree(it, domainId) }
            .tree.accept { if (it is Host) hostsByIds[it.id] = it }

        return hostsByIds
    }

    private fun getOperationProperties(status: HostOperationStatus): Map<String, Any?> {
        // task_list holds a JSON array of task maps and only the first is used; a missing
        // parameter yields an empty map, while an empty array makes get(0) throw.
        return status.operation.parameters["task_list"]
            ?.let { JsonUtils.fromJson(it, object : TypeReference<Array<Map<String, Any?>>>() {}) }
            ?.get(0)
            ?: mapOf()
    }

    private fun getUniqueKey(o: HostQuarantinedObject) =
        QuarantinedObjectKey(o.quarantined.objectId, o.hostId)
}
