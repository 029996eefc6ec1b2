package com.telteno.fspms.utils.reactive

import io.netty.util.concurrent.EventExecutor
import org.springframework.stereotype.Component
import reactor.core.scheduler.Scheduler
import reactor.core.scheduler.Schedulers
import reactor.netty.resources.LoopResources

/**
 * Get scheduler using [getScheduler] and schedule executions using it on the same thread from which you would like to
 * start execution.
 */
@Component
class CurrentEventLoop(loopResources: LoopResources) {

    private val eventLoopGroup = loopResources.onServer(true)
    /**
     * Cached per thread: the first read on a thread looks for the loop whose executor is that
     * thread, and a thread outside every loop caches null.
     */
    private val currentEventLoopScheduler: Scheduler? by NettyThreadLocal {
        eventLoopGroup.firstOrNull(EventExecutor::inEventLoop)?.let { Schedulers.fromExecutorService(it) }
    }

    /**
     * Fails rather than returning a fallback scheduler, so work is never silently moved off the
     * calling thread's loop.
     */
    val scheduler: Scheduler
        get() = currentEventLoopScheduler ?: throwNoEventLoop()

    private fun throwNoEventLoop(): Nothing = error("Thread ${Thread.currentThread()} is not bound to any event loop")

    fun inAnyEventLoop(): Boolean = currentEventLoopScheduler != null
}
