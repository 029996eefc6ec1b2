/*
 * Repeatedly pulls security events in batches from SecurityEventsService, starting at a stored
 * query cursor, and sends them to a SIEM system through ProxySiemClient. doStart runs the first
 * cycle, and each cycle reschedules the next one on a single-thread scheduler once it ends, until
 * destroy disposes that scheduler. The cursor lives in ProxyForwardingConfigurationService and
 * moves forward after each batch that is sent without error, so the next cycle picks up after the
 * last forwarded event. Batch results are added up into one ProxyForwardingResult, which is then
 * logged.
 */
package com.telteno.fspms.connector.forwarding

import com.telteno.commons.java.spring.context.AbstractSmartLifecycle
import com.telteno.fspms.connector.access.PsbApiConfigurationService
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.reactivestreams.Publisher
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono
import reactor.core.scheduler.Scheduler
import reactor.core.scheduler.Schedulers
import reactor.kotlin.core.publisher.toMono

private const val DEFAULT_BATCH_SIZE = 100
/**
 * The base delay between cycles, in seconds; with the default window of 35 the real delay falls
 * between 35 and 104 seconds.
 */
private const val DEFAULT_PERIOD = 70L
private const val DEFAULT_PERIOD_RANDOMIZATION_WINDOW = 35L

@Component
class ProxySecurityEventsForwarder(
        private val eventsService: SecurityEventsService,
        private val forwardingConfigurationService: ProxyForwardingConfigurationService,
        private val siemClient: ProxySiemClient,
        private val apiConfigurationService: PsbApiConfigurationService,
        @Value("\${connectorForwardingBatchSize:$DEFAULT_BATCH_SIZE}") private val batchSize: Int = DEFAULT_BATCH_SIZE,
        @Value("\${connectorForwardingPeriod:$DEFAULT_PERIOD}") private val forwardingPeriod: Long = DEFAULT_PERIOD,
        @Value("\${connectorForwardingRandomizationWindow:$DEFAULT_PERIOD_RANDOMIZATION_WINDOW}") private val forwardingRandomizationWindow: Long = DEFAULT_PERIOD_RANDOMIZATION_WINDOW
) : AbstractSmartLifecycle(), DisposableBean {
    private val logger = LoggerFactory.getLogger(ProxySecurityEventsForwarder::class.java)
    /**
     * Runs the subscription, the batch handling and the rescheduling, so cycles never overlap and
     * cursor writes come from one thread.
     */
    private val scheduler: Scheduler = Schedulers.newSingle("connector-forwarding-events-scheduler")

    override fun doStart() {
        processEventsAndScheduleNextProcessing()
    }

    override fun destroy() {
        // After disposal, doFinally sees isDisposed and stops scheduling new cycles.
        scheduler.dispose()
    }

    fun processEventsAndScheduleNextProcessing() {
        // forwardEvents runs right away on the calling thread, so its config checks and cursor
        // read happen there; only the subscription moves to the scheduler.
        forwardEvents()
                .doOnNext(::logForwardingResult)
                .doFinally {
                    if (!scheduler.isDisposed) {
                        scheduler.schedule(::processEventsAndScheduleNextProcessing, randomizeDelay(), TimeUnit.SECONDS)
                    }
                }
                .subscribeOn(scheduler)
                .subscribe()
    }

    private fun randomizeDelay(): Long {
        // nextFloat is in [0,1), so the factor lies in [-1,1); for example 0.75 gives 0.5*35=17.5,
        // which truncates to 17, for a delay of 87.
        val randomDivergence = ((Random.nextFloat() * 2 - 1) * forwardingRandomizationWindow).toLong()
        return forwardingPeriod + randomDivergence
    }

    private fun logForwardingResult(forwardingResult: ProxyForwardingResult) {
        // Idle cycles with nothing forwarded log nothing.
        if (forwardingResult.forwardedCount > 0) {
            logger.info("${forwardingResult.forwardedCount} security event(s) forwarded to SIEM system")
        }
        if (forwardingResult.isForwardingAborted) {
            logger.error("Forwarding to SIEM system was aborted due to error", forwardingResult.thrownException)
        }
    }

    fun forwardEvents(): Mono<ProxyForwardingResult> {
        if (!forwardingConfigurationService.isForwardingEnabled()) {
            // An empty Mono skips logging and the reduce, but the next cycle is still scheduled.
            return Mono.empty()
        }
        if (!apiConfigurationService.isValidConfiguration()) {
            return Mono.empty()
        }
        // `also` applies only to the fallback, so the first run stores the current time as the
        // cursor, and events older than that start are never forwarded.
        val lastTimestamp = forwardingConfigurationService.getQueryCursor()?.toLong() ?: getInitialTimestamp()
                .also { forwardingConfigurationService.setQueryCursor(it.toString()) }
        // Local to each call and captured by the lambda, so totalCount is logged once per cycle.
        var discoveredEventsLogged = false

        // limitRate(1) asks upstream for one batch at a time and concatMap handles batches in
        // order, so the cursor only moves forward; takeUntil stops after the first aborted batch,
        // and that batch is still included; reduce adds up the counts and keeps the first
        // exception.
        return eventsService.queryEvents(lastTimestamp, batchSize)
                .limitRate(1)
                .publishOn(scheduler)
                .doOnNext {
                    if (!discoveredEventsLogged) {
                        logger.info("New security events discovered: ${it.totalCount}")
                        discoveredEventsLogged = true
                    }
                }
                .concatMap { forwardEventsBatch(it) }
                .takeUntil { it.isForwardingAborted }
                .reduce(ProxyForwardingResult(0)) { t, u ->
                    ProxyForwardingResult(t.forwardedCount + u.forwardedCount, t.thrownException
                            ?: u.thrownException)
                }
    }

    private fun getInitialTimestamp() = System.currentTimeMillis()

    private fun forwardEventsBatch(eventsBatch: SecurityEventsResponse): Publisher<ProxyForwardingResult> {
        // Events that fail to convert are dropped, so messages can be shorter than items.
        val messages = eventsBatch.items.mapNotNull { it.toMessageSafely() }
        var count = 0
        try {
            // Counts each delivered message, so a failure part-way through still reports how many
            // got out.
            siemClient.forward(messages) {
                count += 1
            }
        } catch (e: Exception) {
            // The cursor is not moved on failure, so the next cycle queries this batch again and
            // may resend messages that were already delivered.
            return ProxyForwardingResult(count, e).toMono()
        }

        // Events skipped by the conversion still count as passed, because the cursor takes the
        // batch's lastTimestamp.
        if (eventsBatch.isNotEmpty) {
            forwardingConfigurationService.setQueryCursor(eventsBatch.lastTimestamp.toString())
        }

        return ProxyForwardingResult(count).toMono()
    }

    private fun SecurityEvent.toMessageSafely(): SecurityEventMessage? {
        try {
            // Returning null lets one bad event be skipped without aborting the batch.
            return toMessage()
        } catch (e: Exception) {
            logger.error("Failed to convert security event to message, the event is skipped", e)
            return null
        }
    }
}
