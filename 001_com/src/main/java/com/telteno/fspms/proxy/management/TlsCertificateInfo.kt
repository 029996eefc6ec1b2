/*
 * Writes the proxy's TLS certificate details into the caller's status map: subject and issuer
 * names, validity bounds and serial number. The bean exists only when PmProxyCondition matches.
 */
package com.telteno.fspms.proxy.management

import com.telteno.fspms.https.TlsCredential
import com.telteno.fspms.proxy.PmProxyCondition
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Component

@Component
@Conditional(PmProxyCondition::class)
internal class TlsCertificateInfo(private val proxyTlsCredential: TlsCredential) : StatusInfo {
    override fun gatherStatus(status: MutableMap<String, Any>) {
        val proxyCertificate = proxyTlsCredential.credential.certificate
        status["pmp.tls_certificate.subject"] = proxyCertificate.subjectX500Principal.name
        status["pmp.tls_certificate.issuer"] = proxyCertificate.issuerX500Principal.name
        // Both validity bounds are stored as epoch milliseconds, and the serial is written as a
        // decimal string.
        status["pmp.tls_certificate.valid_from"] = proxyCertificate.notBefore.time
        status["pmp.tls_certificate.valid_to"] = proxyCertificate.notAfter.time
        status["pmp.tls_certificate.serial"] = proxyCertificate.serialNumber.toString()
    }
}
