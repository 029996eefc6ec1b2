/*
 * Collects a status map from every StatusInfo bean and uploads it through the agent's web client.
 * After a successful upload it writes the map to dis-status.json under dataPath and deletes
 * policy.ipf there. All infos write into one map in list order, so a later info overwrites an
 * earlier info's value for the same key.
 */
package com.telteno.fspms.proxy.management

import com.telteno.common.json.util.toPrettyJson
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

@Component
class StatusSender(
    @Value("\${dataPath}") private val dataPath: Path,
    private val statusInfos: List<StatusInfo>
) : ManagementAction {

    private val logger: Logger = LoggerFactory.getLogger(StatusSender::class.java)

    override fun apply(agent: ManagementAgent): Mono<Void> {
        // Gathering runs when apply is called, before the returned Mono is subscribed, so the
        // uploaded map is a snapshot from that moment.
        val status = mutableMapOf<String, Any>()
        statusInfos.forEach {
            gatherSafely(it, status)
        }
        return agent.proxyWebClient.uploadStatus(status).publishOn(Schedulers.elastic()).doOnSuccess {
            dump(status)
            deleteOldStatus()
        }.doOnError {
            logger.error("Cannot upload status", it)
        }.then()
    }

    /**
     * A failing info is logged and skipped, but any entries it put before throwing stay in the
     * map.
     */
    private fun gatherSafely(statusInfo: StatusInfo, status: MutableMap<String, Any>) {
        try {
            statusInfo.gatherStatus(status)
        } catch (e: Throwable) {
            logger.error("Error occurred while gathering status", e)
        }
    }

    private fun dump(content: Map<String, *>) {
        val file = dataPath.resolve("dis-status.json")
        try {
            Files.writeString(file, content.toPrettyJson())
        } catch (e: IOException) {
            logger.warn("Cannot dump status to {}", file, e)
        }
    }

    private fun deleteOldStatus() {
        runCatching {
            Files.deleteIfExists(dataPath.resolve("policy.ipf"))
        }
    }
}
