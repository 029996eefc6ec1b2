package com.telteno.commons.java.spring.reactive

import java.util.function.Supplier
import org.reactivestreams.Publisher
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

/**
 * Fails with the supplied exception once more than [maxSize] bytes have arrived, see [DataBufferUtils.limit].
 */
fun Publisher<out DataBuffer>.limit(maxSize: Long, exceptionSupplier: Supplier<out Throwable>): Flux<DataBuffer> =
    DataBufferUtils.limit(this, maxSize, exceptionSupplier)

/**
 * Joins all buffers into one; an empty source gives an empty buffer.
 */
fun Publisher<out DataBuffer>.join(): Mono<DataBuffer> =
    org.springframework.core.io.buffer.DataBufferUtils.join(this)

/**
 * Copies the buffer's bytes and releases it.
 */
fun Mono<DataBuffer>.toBytes(): Mono<ByteArray> = map(DataBufferUtils::dataBufferToBytes)
