/*
 * Reloads trusted certificates through TrustedCertificatesService each time a
 * CertificateIssuedEvent reaches this Spring listener.
 */
package com.telteno.fspms.https

import org.springframework.context.ApplicationListener
import org.springframework.stereotype.Component

@Component
class CertificateIssueListener(
    private val service: TrustedCertificatesService
) : ApplicationListener<CertificateIssuedEvent> {
    override fun onApplicationEvent(event: CertificateIssuedEvent) = service.reloadTrustedCertificates()
}
