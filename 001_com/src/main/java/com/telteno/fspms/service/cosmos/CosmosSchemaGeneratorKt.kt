/*
 * Holds shared helpers that build schema fragments as Netty ByteBufs and hand them out as Spring
 * DataBuffers.
 */
@file:JvmName("CosmosSchemaGeneratorKt")

package com.telteno.fspms.service.cosmos

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.telteno.common.json.util.JsonUtils
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufOutputStream
import io.netty.buffer.Unpooled
import java.io.OutputStream
import org.springframework.core.io.buffer.DataBuffer

/**
 * With an empty root separator, consecutive root values written through one generator are not
 * separated by a space, so the defaults join byte for byte.
 */
private val jsonFactory: JsonFactory = JsonUtils.jsonFactory().copy().apply {
    rootValueSeparator = ""
}

private const val readOnlyProperty = ",\"readonly\":true"

/**
 * The buffer is sized exactly to the property and made read-only and unreleasable, so this one
 * shared buffer can be wrapped into every response.
 */
internal val readOnlyPropertyBuffer: ByteBuf = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.byteBufAllocator
        .buffer(readOnlyProperty.length, readOnlyProperty.length)
        .writeBytes(readOnlyProperty.toByteArray())
        .protect()

internal fun ByteBuf.readSlice(): ByteBuf = readSlice(readableBytes())

internal fun ByteBuf.readRetainedSlice(): ByteBuf = readRetainedSlice(readableBytes())

internal fun ByteBuf.protect(): ByteBuf = Unpooled.unreleasableBuffer(asReadOnly())

/**
 * Wrapping a duplicate gives each DataBuffer its own indices, so reading it leaves the source's
 * reader index where it was.
 */
internal fun ByteBuf.toDataBuffer(): DataBuffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.wrap(duplicate())

internal fun ByteBuf.jsonGenerator(): JsonGenerator = jsonFactory.createGenerator(ByteBufOutputStream(this) as OutputStream)
