/*
 * Keeps the most recent trusted-certificate set in memory and answers trust lookups from it. The
 * set is loaded once when the bean starts and reloaded on a fixed schedule. Readers always see the
 * last set that was not empty.
 */
package com.telteno.fspms.https

import com.telteno.fspms.tools.host.TrustedCertificates
import java.security.cert.X509Certificate
import java.util.function.Supplier
import javax.annotation.PostConstruct
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service

@Service
class TrustedCertificatesService(private val trustedCertificatesSource: Supplier<TrustedCertificates>) {

    /**
     * The field is volatile, so request threads see a set replaced by the scheduler thread without
     * locking.
     */
    @Volatile
    private var trustedCertificates = TrustedCertificates()

    @Scheduled(initialDelayString = REFRESH_PERIOD_STRING, fixedRateString = REFRESH_PERIOD_STRING)
    @PostConstruct
    fun reloadTrustedCertificates() {
        val trustedCertificates = trustedCertificatesSource.get()
        // An empty result is ignored, so a failed or empty load keeps the previous set instead of
        // clearing trust.
        if (!trustedCertificates.isEmpty()) {
            this.trustedCertificates = trustedCertificates
        }
    }

    fun getTrustedCertificateBodies(): ByteArray = trustedCertificates.content

    fun isTrusted(certificate: X509Certificate) = isTrusted(certificate.encoded)

    fun isTrusted(certificateBody: ByteArray) = trustedCertificates.isTrusted(certificateBody)

    companion object {
        private const val REFRESH_PERIOD = 300000L
        // This is a Spring placeholder for the property reloadTrustedCertificatesRate, which
        // defaults to 300000 ms (5 minutes). It is used both as the first delay and as the rate.
        const val REFRESH_PERIOD_STRING = "\${reloadTrustedCertificatesRate:$REFRESH_PERIOD}"
    }
}
