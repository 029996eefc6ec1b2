/*
 * Turns a region and a service type into the JSON token request body. It writes the body straight
 * into a newly allocated data buffer and completes the sink with it.
 */
package com.telteno.fspms.service.karma

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.json.util.field
import com.telteno.commons.java.spring.reactive.DataBufferUtils
import java.util.function.Consumer
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.MonoSink

/**
 * Writes the token request for the services of one type in the client's region; the client
 * credentials themselves go in the Authorization header.
 */
internal class CpaRegistrationServiceDiscoverServicesPublisherInlinedJsonPublisherClosure(
    private val region: String,
    private val serviceType: String
) : Consumer<MonoSink<DataBuffer>> {

    override fun accept(sink: MonoSink<DataBuffer>) {
        val buffer = DataBufferUtils.DEFAULT_DATA_BUFFER_FACTORY.allocateBuffer()
        val json = JsonUtils.jsonFactory().createGenerator(buffer.asOutputStream())
        json.run {
            writeStartObject()
            field("auth_type", "basic")
            field("region", region)
            // For region "eu" and type "x" the body is
            // {"auth_type":"basic","region":"eu","request_apis":{"x":{"version":1}}}.
            writeFieldName("request_apis")
            writeStartObject()
            writeFieldName(serviceType)
            writeStartObject()
            field("version", 1)
            // These three calls close the service type object, request_apis and the outer object,
            // innermost first.
            writeEndObject()
            writeEndObject()
            writeEndObject()
            // The generator may still hold output until it is flushed, so without this the emitted
            // buffer could be short.
            flush()
        }
        sink.success(buffer)
    }
}
