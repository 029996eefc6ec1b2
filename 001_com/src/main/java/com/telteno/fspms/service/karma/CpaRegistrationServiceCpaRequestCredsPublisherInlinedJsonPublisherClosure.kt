package com.telteno.fspms.service.karma

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import java.util.function.Consumer
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.MonoSink

/**
 * Writes the client registration request, {"subscription_key": ...}, into a fresh buffer.
 */
internal class CpaRegistrationServiceCpaRequestCredsPublisherInlinedJsonPublisherClosure(private val subscriptionKey: String) :
    Consumer<MonoSink<DataBuffer>> {

    override fun accept(sink: MonoSink<DataBuffer>) {
        // Each call allocates a new buffer, so a buffer is never written again once it is emitted.
        val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
        val json = JsonUtils.jsonFactory().createGenerator(buffer.asOutputStream())
        json.run {
            writeStartObject()
            // Output: {"subscription_key":"<key>"}.
            field("subscription_key", subscriptionKey)
            writeEndObject()
            // Flushed before the buffer is emitted, or it may be incomplete.
            flush()
        }
        // The generator is not closed; emitting after the flush hands over bytes that are all in
        // the buffer.
        sink.success(buffer)
    }
}
