/*
 * Runs the management actions one by one in an endless loop. The first round starts ten seconds
 * after construction, and each later round starts pollingInterval.next() milliseconds after the
 * previous round's last action finishes. Each action is handed this agent.
 */
package com.telteno.fspms.proxy.management

import java.util.concurrent.TimeUnit
import org.springframework.stereotype.Component
import reactor.core.scheduler.Schedulers

@Component
class ManagementAgent(
    private val pollingInterval: PollingInterval,
    policyReceiver: PolicyReceiver,
    certificateRenewer: CertificateRenewer?,
    statusSender: StatusSender,
    internal val proxyWebClient: ProxyWebClient
) {
    /**
     * listOfNotNull drops a null certificateRenewer, which leaves two or three actions per round.
     */
    private val pollingActions = listOfNotNull(
        statusSender,
        policyReceiver,
        certificateRenewer
    )

    init {
        // First polling round starts after a 10 second delay
        Schedulers.elastic().schedule(this::poll, 10, TimeUnit.SECONDS)
    }

    private fun poll() {
        doNextAction(pollingActions.iterator())
    }

    private fun doNextAction(iterator: Iterator<ManagementAction>) {
        iterator.next().apply(this)
            .doFinally {
                if (iterator.hasNext()) {
                    Schedulers.elastic().schedule { doNextAction(iterator) }
                } else {
                    Schedulers.elastic().schedule(
                        this::poll,
                        pollingInterval.next(),
                        TimeUnit.MILLISECONDS
                    )
                }
            }.subscribe()
    }

}
