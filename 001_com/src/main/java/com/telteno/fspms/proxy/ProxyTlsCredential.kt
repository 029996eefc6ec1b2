/*
 * Repository bean for the proxy's TLS credential, active only under PmProxyCondition and backed by
 * TlsCredentialRepository. The lambda handed to TlsCredential logs which enrollment script to run
 * and then throws ServerMisconfigurationException.
 */
package com.telteno.fspms.proxy

import com.telteno.common.util.Platform
import com.telteno.fspms.config.ServerMisconfigurationException
import com.telteno.fspms.https.TlsCredential
import com.telteno.fspms.https.TlsCredentialRepository
import java.io.File
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Conditional
import org.springframework.stereotype.Repository

@Repository
@Conditional(PmProxyCondition::class)
class ProxyTlsCredential(repository: TlsCredentialRepository) : TlsCredential(repository, {
    /**
     * On Windows the message names bin\fspmp-enroll-tls-certificate.bat, and elsewhere
     * bin/fspmp-enroll-tls-certificate.
     */
    LoggerFactory.getLogger(ProxyTlsCredential::class.java)
            .error("TLS certificate is not present, run bin{}fspmp-enroll-tls-certificate{} script",
                    File.separator,
                    (if (Platform.currentPlatform().isWindows) ".bat" else ""))
    throw ServerMisconfigurationException()
})
