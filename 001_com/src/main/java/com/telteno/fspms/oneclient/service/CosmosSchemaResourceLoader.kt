/*
 * Spring lifecycle component that, on start, reads the schema version, the safe cosmos bytes and
 * the virtual settings bytes from the classpath and hands them to
 * CosmosSchemaService.updateSchema. Each public getter rereads its resource on every access. Every
 * lookup searches the base packages of Resources.COSMOS_SCHEMA by file pattern and takes the first
 * match.
 */
package com.telteno.fspms.oneclient.service

import com.telteno.common.io.ResourceStreamUtils
import com.telteno.common.lang.Entity
import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.psp.common.mibs.Resources
import java.nio.charset.StandardCharsets
import kotlin.streams.asSequence
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component

@Component
class CosmosSchemaResourceLoader(
    private val cosmosSchemaService: CosmosSchemaService) : AbstractSmartLifecycle() {

    /**
     * Arguments are evaluated in the written order; if a resource is absent, first() throws, so
     * start fails before updateSchema is called.
     */
    override fun doStart() = cosmosSchemaService.updateSchema(
        cosmosSchemaVersion = schemaVersion,
        schema = safeCosmos,
        virtualSettings = virtualSettings)

    val schemaVersion: CosmosSchemaVersion
        get() = findCosmosResource("version").map(::readSchemaVersion).first()

    private fun readSchemaVersion(resource: Resource) = resource
        .inputStream
        .use {
            // The version file's bytes are decoded as US-ASCII.
            CosmosSchemaVersion.schemaVersionOf(String(it.readBytes(), StandardCharsets.US_ASCII))
        }

    val safeCosmos: ByteArray
        get() = findSchemaResource().inputStream.use { it.readBytes() }

    val virtualSettings: ByteArray
        get() = findVirtualSettingsResource().inputStream.use { it.readBytes() }

    private fun findSchemaResource() = findCosmosResource(CosmosResourceType.SAFE_COSMOS.fileName).first()

    private fun findVirtualSettingsResource() = findCosmosResource(CosmosResourceType.VIRTUAL_SETTINGS.fileName).first()

    private fun findCosmosResource(filePattern: String): Sequence<Resource> {
        return ResourceStreamUtils.classpathResourceStream(filePattern, *Resources.COSMOS_SCHEMA.basePackages).asSequence()
    }

    /**
     * The id of each constant is its file name.
     */
    enum class CosmosResourceType(val fileName: String) : Entity<String> {
        SAFE_COSMOS("safe.cosmos"),
        VIRTUAL_SETTINGS("virtual_settings.json");

        override val id: String
            get() = fileName
    }
}
