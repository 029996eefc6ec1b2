/*
 * Health journal that forwards each server alert to the upstream server through the management
 * agent's proxy web client. The send runs asynchronously, and failures are only logged.
 */
package com.telteno.fspms.proxy.alerting.journals

import com.telteno.fspms.alert.server.HealthJournal
import com.telteno.fspms.alert.server.ServerAlert
import com.telteno.fspms.proxy.management.ManagementAgent
import org.slf4j.LoggerFactory
import reactor.core.scheduler.Schedulers

/**
 * Writes all the alerts to the upstream PM
 */
class UpstreamPmHealthJournal(
        private val agent: ManagementAgent
) : HealthJournal {

    private val logger = LoggerFactory.getLogger(UpstreamPmHealthJournal::class.java)

    override fun log(serverAlert: ServerAlert) {
        // subscribe() starts the send without waiting, so log returns at once and a failed send
        // never reaches the caller. publishOn moves the later signals, including the error
        // logging, onto the elastic scheduler.
        agent.proxyWebClient.sendAlertNow(serverAlert)
                .publishOn(Schedulers.elastic())
                .doOnError { e ->
                    logger.error("Cannot send server alert to upstream server", e)
                }
                .subscribe()
    }

}
