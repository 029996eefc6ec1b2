package com.telteno.fspms.proxy.alerting.sensors

import com.telteno.fspms.alert.server.Unhealthy
import com.telteno.fspms.api.hostmessage.Severity
import com.telteno.fspms.api.hostmessage.alerts.ServerAlertDescriptor
import com.telteno.fspms.db.DbOperations
import com.telteno.fspms.https.TrustedCertificatesService
import com.telteno.fspms.proxy.PmProxyCondition
import com.telteno.fspms.proxy.ProxyTlsCredential
import com.telteno.fspms.service.alerting.sensors.ThrottlingAlertSensor
import java.time.Clock
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

/**
 * Checks that the proxy TLS certificate is still trusted by the upstream CA certificates.
 *
 * E.g: the PM CA certificate is rotated, and the proxy is not able to reach the upstream server
 * because its certificate is no longer trusted
 */
@Component
@Conditional(PmProxyCondition::class)
class ProxyTlsCertificateSensor(
        dbOperations: DbOperations,
        clock: Clock,
        private val proxyTlsCredential: ProxyTlsCredential,
        private val trustedCertificatesService: TrustedCertificatesService
) : ThrottlingAlertSensor(dbOperations, clock) {

    override fun getAlertOid(): String {
        // The alert oid is fixed, so throttling keys on this one value.
        return "pmp.tls_cert_untrusted.nothing"
    }

    override fun doCheck() {
        // The current credential is read on every check, so a rotated proxy certificate is picked
        // up without restart.
        val certificate = proxyTlsCredential.credential.certificate
        if (!trustedCertificatesService.isTrusted(certificate)) {
            // An untrusted certificate is reported as FATAL_ERROR by throwing Unhealthy, not
            // returned as a value.
            throw Unhealthy(ServerAlertDescriptor(Severity.FATAL_ERROR, alertOid))
        }
    }

}
