/*
 * Runs as a management action that renews the proxy's TLS certificate when the enrollment service
 * reports that renewal is due; the bean exists only under the PM proxy condition.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.proxy.PmProxyCondition
import com.telteno.fspms.proxy.certificate.ProxyCertificateEnrollmentService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component
import reactor.core.publisher.Mono

@Component
@Conditional(PmProxyCondition::class)
class CertificateRenewer(private val service: ProxyCertificateEnrollmentService) : ManagementAction {
    private val logger: Logger = LoggerFactory.getLogger(CertificateRenewer::class.java)

    override fun apply(t: ManagementAgent): Mono<Void> {

        // The check and renewal run only on subscription, and then() drops the value so the Mono
        // signals just completion.
        return Mono.fromCallable {
            if (service.isItTimeToRenewTlsCertificate()) {
                try {
                    service.renewTlsCertificate()
                } catch (e: Throwable) {
                    // Renewal failures are logged and swallowed, so the returned Mono still
                    // completes normally.
                    logger.error("Cannot renew TLS certificate", e)
                }
            }
        }.then()
    }
}
