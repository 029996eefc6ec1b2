/*
 * Builds per-policy JSON schema documents from a base schema that is serialized ahead of time. On
 * a load event, serializeSchema maps each target OID to its SettingGenerator and has
 * SerializedSchemaBuilder turn the supplied schema into parts made of fixed byte fragments. An
 * update event releases those parts and rebuilds them under the write lock. generateSchema walks
 * the parts under the read lock, skips parts the policy excludes, and splices in each setting's
 * default and read-only flag from its generator. It then copies the joined result into one new
 * buffer, and serializeSchema must have run before it is called.
 */
package com.telteno.fspms.service.cosmos

import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.product.ProductEdition
import com.telteno.fspms.api.policy.PolicyExport
import com.telteno.fspms.oneclient.service.CosmosSchema
import com.telteno.fspms.oneclient.service.CosmosSchemaLoadedEvent
import com.telteno.fspms.oneclient.service.CosmosSchemaUpdatedEvent
import com.telteno.fspms.service.cosmos.generators.SettingGenerator
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import io.netty.buffer.ByteBuf
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.function.Supplier
import java.util.stream.Collectors
import javax.annotation.PreDestroy
import javax.inject.Inject
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.springframework.context.event.EventListener
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.PooledDataBuffer
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
class CosmosSchemaGenerator(
        private val schemaSupplier: Supplier<CosmosSchema>,
        private val settingGenerators: List<SettingGenerator>,
        private val excludes: Set<String>
) {

    init {
        // If the list is empty, construction fails with IllegalArgumentException.
        require(settingGenerators.isNotEmpty()) { "No setting generators found" }
    }

    /**
     * The excludes are the union of every ProductEdition's cosmosExcludes, with duplicates dropped
     * and first-seen order kept by the linked set.
     */
    @Inject
    constructor(schemaSupplier: Supplier<CosmosSchema>, settingGenerators: List<SettingGenerator>) : this(
            schemaSupplier,
            settingGenerators,
            ProductEdition.values().flatMapTo(linkedSetOf(), { e -> e.cosmosExcludes })
    )

    /**
     * It is volatile so that a schema rebuilt on an event thread is seen by threads calling
     * generateSchema.
     */
    @Volatile
    private var serializedSchema: SerializedSchema? = null

    private val schemaLock = ReentrantReadWriteLock()

    @Volatile
    private lateinit var targetOidToSettingGenerator: Map<String, SettingGenerator>

    @EventListener(CosmosSchemaLoadedEvent::class)
    fun serializeSchema() {
        // Collectors.toMap has no merge function here, so it throws IllegalStateException if two
        // generators list the same target OID.
        targetOidToSettingGenerator = settingGenerators.stream()
                .flatMap { sg -> sg.targetOids.stream().map { oid -> oid to sg } }
                .collect(Collectors.toMap({ it.first }, { it.second }))

        val schema = schemaSupplier.get().safeCosmos
        serializedSchema = SerializedSchemaBuilder(schema, excludes, targetOidToSettingGenerator).build()
    }

    @EventListener(CosmosSchemaUpdatedEvent::class)
    fun schemaUpdated() {
        // The old fragments are released before the new ones are built; the write lock keeps
        // generateSchema from reading buffers until serializeSchema finishes.
        schemaLock.write {
            releaseSerializedSchema()
            serializeSchema()
        }
    }

    @PreDestroy
    fun releaseSerializedSchema() {
        serializedSchema?.release()
    }

    /**
     * Mono.defer puts off the work until subscription, so each subscriber reads the schema that is
     * current at that moment.
     */
    fun generateSchema(policyExport: PolicyExport): Mono<DataBuffer> = Mono.defer {
        val buffers = mutableListOf<DataBuffer>()

        val schema = schemaLock.read {
            for (schemaPart in serializedSchema!!.schemaParts) {
                val oid = schemaPart.oid
                // A part with a null OID is always emitted; a part is skipped only when its OID is
                // in excludedFromCosmos.
                if (oid != null && oid in policyExport.excludedFromCosmos) {
                    continue
                }

                addOverrides(schemaPart.schemaSettings, policyExport, buffers)
                buffers.add(schemaPart.tail.toDataBuffer())
            }

            // Copied out under the lock, so a schema update cannot release the fragments while the
            // response is still being written.
            val joined = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.join(buffers)
            try {
                DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer(joined.readableByteCount()).write(joined)
            } finally {
                DataBufferUtils.releaseConsumer().accept(joined)
            }
        }

        // If the buffer is discarded before it is consumed, the discard hook releases it.
        Mono.just(schema)
                .doOnDiscard(PooledDataBuffer::class.java, DataBufferUtils.releaseConsumer())
    }

    private fun addOverrides(schemaSettings: List<SchemaSetting>, policyExport: PolicyExport, buffers: MutableList<DataBuffer>) {
        // One growing buffer serves all settings of a part, and each overridden default is a
        // retained slice of it, so the release below drops only this method's own reference while
        // the slices keep the memory alive.
        val overrides = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.byteBufAllocator.buffer()
        val json = overrides.jsonGenerator()
        try {
            for (setting in schemaSettings) {
                val targetOid = setting.oid
                // getValue throws NoSuchElementException if a setting's OID has no generator.
                val settingGenerator = targetOidToSettingGenerator.getValue(targetOid)

                setting.addOverrides(
                        overriddenDefault = getOverriddenDefault(
                                policyExport,
                                settingGenerator,
                                targetOid,
                                overrides,
                                json
                        ),
                        overriddenReadOnly = settingGenerator.isLockedOnClient(policyExport, targetOid),
                        buffers = buffers
                )
            }
        } finally {
            overrides.release()
        }
    }

    // Returns null when the generator wrote no value for the setting
    private fun getOverriddenDefault(
            policyExport: PolicyExport,
            settingGenerator: SettingGenerator,
            targetOid: String,
            overrides: ByteBuf,
            json: JsonGenerator
    ): ByteBuf? {
        // For example, if the writer index is 40 before writeValue and 46 after, readRetainedSlice
        // returns those 6 bytes, because earlier slices have already moved the reader index to 40;
        // the flush pushes the generator's buffered output into the ByteBuf before the index is
        // checked.
        val writerIndexBefore = overrides.writerIndex()
        settingGenerator.writeValue(policyExport, targetOid, json)
        json.flush()

        val writerIndexAfter = overrides.writerIndex()
        return when {
            writerIndexAfter > writerIndexBefore -> overrides.readRetainedSlice()
            else -> null
        }
    }

}
