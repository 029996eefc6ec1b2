/*
 * X509TrustManager that applies one rule to client and server checks: a chain is accepted only if
 * its first certificate is found by TrustedCertificatesService. The other certificates and
 * authType are not examined.
 */
package com.telteno.fspms.proxy

import com.telteno.fspms.https.TrustedCertificatesService
import io.netty.util.internal.EmptyArrays
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class ProxyTrustManager(private val trustedCertificatesService: TrustedCertificatesService) : X509TrustManager {

    override fun checkClientTrusted(x509Certificates: Array<X509Certificate>, authType: String) = checkTrusted(x509Certificates)

    override fun checkServerTrusted(x509Certificates: Array<X509Certificate>, authType: String) = checkTrusted(x509Certificates)

    private fun checkTrusted(x509Certificates: Array<X509Certificate>) {
        // An empty chain would fail here with ArrayIndexOutOfBoundsException rather than
        // CertificateException.
        if (!trustedCertificatesService.isTrusted(x509Certificates[0])) {
            throw CertificateException("Certificate is not found in trusted list ${x509Certificates[0]}")
        }
    }

    /**
     * With an empty issuer list, a TLS client-certificate request built from this manager names no
     * acceptable CAs.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = EmptyArrays.EMPTY_X509_CERTIFICATES
}
