package com.telteno.commons.java.spring.reactive

import io.netty.util.ReferenceCountUtil
import org.slf4j.LoggerFactory
import org.springframework.core.io.buffer.DataBuffer
import reactor.core.publisher.Hooks

private val logger = LoggerFactory.getLogger("com.telteno.commons.java.spring.reactive.GlobalReactorHooks")

/**
 * Installs the process-wide Reactor hooks; call once at startup, before any stream is assembled.
 * - elements dropped by an operator (e.g. after cancellation) are released if they are buffers,
 *   so pooled memory does not leak;
 * - errors that can no longer be delivered (typically from connections the peer already closed)
 *   are logged as a warning, with the stack trace only at debug level, instead of Reactor's
 *   default error log.
 */
fun setGlobalReactorHooks() {
    // Reactor's drop hooks are cumulative, so a second call would release every dropped buffer
    // twice.
    Hooks.onNextDropped { dropped ->
        if (dropped is DataBuffer) {
            org.springframework.core.io.buffer.DataBufferUtils.release(dropped)
        } else {
            // safeRelease ignores objects that are not reference counted and logs instead of
            // throwing when a release fails.
            ReferenceCountUtil.safeRelease(dropped)
        }
    }
    Hooks.onErrorDropped { error ->
        logger.warn("Error dropped by a reactive stream: {}", error.toString())
        logger.debug("Dropped error", error)
    }
}
