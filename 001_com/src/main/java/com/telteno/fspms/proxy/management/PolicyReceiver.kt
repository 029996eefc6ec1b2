/*
 * Pulls the cosmos schema through the agent's web client, sending the ETag saved in SystemConfig.
 * On a non-empty reply it writes the ETag and the pretty-printed schema to files under dataPath,
 * deletes policy.bpf there, hands the schema to every CosmosSettingsConsumer and finally saves the
 * new ETag. Everything after the download runs on the elastic scheduler, so the blocking file
 * writes stay off the thread that delivered the response.
 */
package com.telteno.fspms.proxy.management

import com.fasterxml.jackson.databind.JsonNode
import com.telteno.common.json.util.toPrettyJson
import com.telteno.common.sysconf.SystemConfig
import com.telteno.fspms.utils.reactive.responseBodyIfAny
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
class PolicyReceiver(
    @Value("\${dataPath}") private val dataPath: Path,
    private val systemConfig: SystemConfig,
    private val settingConsumers: List<CosmosSettingsConsumer>
) : ManagementAction {

    private val logger: Logger = LoggerFactory.getLogger(PolicyReceiver::class.java)

    override fun apply(agent: ManagementAgent): Mono<Void> {
        // An empty result skips the whole block and leaves the files and the saved ETag untouched.
        // The ETag is stored last, so if anything earlier in the block throws, the exception
        // becomes an error signal that is logged below, and the old ETag stays in use for the next
        // request.
        return agent.proxyWebClient.getCosmosSchema(systemConfig.getSetting(PmpSetting.COSMOS_ETAG)).publishOn(Schedulers.elastic()).doOnSuccess {
            if (it != null) {
                dump(it.etag)
                dump(it.schema)
                deleteOldPolicy()
                val feed = feedSafely(it.schema)
                settingConsumers.forEach(feed)
                systemConfig.setSetting(PmpSetting.COSMOS_ETAG, it.etag)
            }
        }.doOnError { throwable ->
            logger.error("Failed to download cosmos schema" + throwable.responseBodyIfAny(), throwable)
        }.then()
    }

    /**
     * Wraps each consumer so that its exception is logged and swallowed and the remaining
     * consumers still receive the schema. The trailing Unit fixes the lambda's return type for
     * forEach.
     */
    private fun feedSafely(cosmosSchema: JsonNode) = { settingConsumer: CosmosSettingsConsumer ->
        try {
            settingConsumer.accept(cosmosSchema)
        } catch (e: Throwable) {
            logger.error("Error occurred while processing settings", e)
        }
        Unit
    }

    private fun dump(etag: String) {
        val file = dataPath.resolve("cosmos-schema-etag.json")
        try {
            Files.writeString(file, etag)
        } catch (e: IOException) {
            logger.warn("Cannot dump cosmos schema ETag to {}", file, e)
        }
    }

    private fun dump(cosmosSchema: JsonNode) {
        val file = dataPath.resolve("cosmos-schema.json")
        try {
            Files.writeString(file, cosmosSchema.toPrettyJson())
        } catch (e: IOException) {
            logger.warn("Cannot dump cosmos schema to {}", file, e)
        }
    }

    private fun deleteOldPolicy() {
        runCatching {
            Files.deleteIfExists(dataPath.resolve("policy.bpf"))
        }
    }
}
