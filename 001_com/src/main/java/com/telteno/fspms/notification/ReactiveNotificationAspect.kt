/*
 * Wraps the add, update and delete configuration methods of the scheduled reports web service.
 * Once the Mono returned by one of them emits a value, a server configuration updated event is
 * sent, and then that same value is passed on to the caller.
 */
package com.telteno.fspms.notification

import com.telteno.fspms.api.notification.EventType
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import reactor.core.publisher.Mono

/**
 * Send notification when call is successful
 * For reactive interfaces.
 */
@Aspect
class ReactiveNotificationAspect(
        private val eventSender: EventSender
) {

    @Around(
            "execution(reactor.core.publisher.Mono+ com.telteno.fspms.service.reporting.ScheduledReportsConfigurationWebService.addConfiguration(..)) || " +
                    "execution(reactor.core.publisher.Mono+ com.telteno.fspms.service.reporting.ScheduledReportsConfigurationWebService.updateConfiguration(..)) || " +
                    "execution(reactor.core.publisher.Mono+ com.telteno.fspms.service.reporting.ScheduledReportsConfigurationWebService.deleteConfiguration(..))"
    )
    fun sendServerConfigurationUpdated(joinPoint: ProceedingJoinPoint): Mono<*> {
        return sendEvent(joinPoint, EventType.SERVER_CONFIGURATION_UPDATED)
    }

    private fun sendEvent(joinPoint: ProceedingJoinPoint, eventType: EventType): Mono<*> {
        return try {
            @Suppress("UNCHECKED_CAST")
            (joinPoint.proceed() as Mono<Any>)
                    .flatMap {
                        Mono.defer { Mono.fromRunnable<Any> { eventSender.sendNow(eventType) } }
                                .thenReturn(it)
                    }
        } catch (e: Throwable) {
            // Errors thrown synchronously by proceed, or by the cast, come back as an error Mono
            // instead of being thrown to the caller.
            Mono.error<Any>(e)
        }
    }
}
