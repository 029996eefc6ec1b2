/*
 * Creates the CA credential once, while the bean is constructed, and get() returns that same
 * instance to every caller. Construction follows one of three paths. If no CA credential is
 * stored, it creates and stores a self-signed one. If the stored one is due for reissue by
 * CertificateUtils, it retires it and creates a replacement. Otherwise it uses the stored one. A
 * reissue cannot be announced during construction, so it only sets a flag, and after the Spring
 * context refreshes, publishPendingCaReissue turns that flag into one CaReissuedEvent.
 */
package com.telteno.fspms.https

import com.telteno.common.security.CertificateUtils
import com.telteno.common.security.DigestAlgorithm
import com.telteno.common.security.SignatureAlgorithm
import com.telteno.common.util.LoggingUtils
import com.telteno.fspms.api.serial.SerialNumberService
import com.telteno.fspms.users.BuiltinUser
import java.security.cert.X509Certificate
import java.time.Clock
import java.time.ZonedDateTime
import java.util.function.Supplier
import javax.security.auth.x500.X500PrivateCredential
import org.bouncycastle.asn1.x509.KeyUsage
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Repository

@Repository
class CaCredentialProvider(
    private val serialNumberService: SerialNumberService,
    private val caCredentialRepository: CaCredentialRepository,
    private val certificateRepository: CertificateRepository,
    private val clock: Clock,
    private val eventPublisher: ApplicationEventPublisher,
) : Supplier<X500PrivateCredential> {
    /**
     * This property is declared above caCredential because property initializers run in
     * declaration order, so the flag is already false before getCredential may set it to true. If
     * it were moved below, its initializer would reset the flag afterwards and the reissue would
     * never be announced.
     */
    private var caReissuePending = false

    /**
     * This is computed once during construction and never reloaded, so a credential replaced later
     * in the store is not seen until the bean is built again.
     */
    private val caCredential = getCredential()

    override fun get() = caCredential

    @EventListener(ContextRefreshedEvent::class)
    fun publishPendingCaReissue() {
        if (caReissuePending) {
            // The flag is cleared before publishing, so a later ContextRefreshedEvent, which
            // Spring can send more than once, does not announce the same reissue again.
            caReissuePending = false
            eventPublisher.publishEvent(CaReissuedEvent(this))
        }
    }

    private fun getCredential() =
        if (caCredentialRepository.isCredentialPresent(FspmsCredentialType.CA)) {
            val storedCredential = caCredentialRepository.getCredential(FspmsCredentialType.CA)
            val certificate = storedCredential.certificate

            if (CertificateUtils.isItTimeToReissueCaCertificate(certificate)) {
                reissueCaCredential()
            } else {
                // If the stored certificate is missing from the certificate repository, it is
                // recorded there, so the repository matches the credential store.
                importCertificateIfNotFound(FspmsCredentialType.CA, certificate)
                storedCredential.toX500Credential()
            }
        } else {
            createAndStoreCredential()
        }

    private fun importCertificateIfNotFound(
        credentialType: FspmsCredentialType,
        certificate: X509Certificate,
    ) {
        if (!certificateRepository.isCertificateStored(certificate)) {
            certificateRepository.add(credentialType, "user=${BuiltinUser.FSPMS.userName}", certificate)
            logger.info("Imported ${credentialType.name.lowercase()}_certificate=${LoggingUtils.quoteForLog(CertificateUtils.toStringWithoutSignature(certificate))} from local key store")
        }
    }

    private fun createAndStoreCredential(): X500PrivateCredential {
        val credential = createCaCredential()
        val certificate = credential.certificate

        caCredentialRepository.storeCredential(FspmsCredentialType.CA, credential.toCredential())
        // Revocation runs before the add, so every earlier certificate recorded as CA is revoked
        // and the new one stays valid.
        certificateRepository.revokeAllUsedAs(FspmsCredentialType.CA)
        certificateRepository.add(FspmsCredentialType.CA, "user=${BuiltinUser.FSPMS.userName}", certificate)

        logger.info("Issued ${FspmsCredentialType.CA.name.lowercase()}_certificate=${LoggingUtils.quoteForLog(CertificateUtils.toStringWithoutSignature(certificate))}")

        return credential
    }

    private fun reissueCaCredential(): X500PrivateCredential {
        // The old credential is read only for the log line below, because the retirement itself is
        // done by certificateRepository.
        val oldCA = caCredentialRepository.getCredential(FspmsCredentialType.CA)

        certificateRepository.revokeAllUsedAs(FspmsCredentialType.OLD_CA)
        certificateRepository.retireCa()

        logger.info("Retired ${FspmsCredentialType.OLD_CA.name.lowercase()}_certificate=${LoggingUtils.quoteForLog(CertificateUtils.toStringWithoutSignature(oldCA.certificate))}")

        val newCA = createAndStoreCredential()
        // Published once the context is refreshed, after the new CA is stored, so listeners that
        // reissue RA credentials exist and sign them with the new CA.
        caReissuePending = true

        return newCA
    }

    private fun createCaCredential(): X500PrivateCredential {
        val subject = "CN=Acme Policy Manager CA, ${CertificateUtils.getLocalHostOrganizationUnit()}"
        // By default, CA_CERT_VALIDITY passes 157,680,000,000 ms (1825 days × 86,400,000 ms) to
        // CertificateUtils.expirationTime, counted from this same instant used as notBefore.
        val now = ZonedDateTime.now(clock)

        // Subject and issuer are the same name and the certificate signs itself, so the RA
        // certificates later take this subject as their issuer. The KeyUsage constants are bit
        // flags, and "or" merges them into one mask.
        return CertificateBuilder.keyPairAndCertificate(SignatureAlgorithm.RSA)
            .keySize(4096)
            .signature(DigestAlgorithm.SHA512, SignatureAlgorithm.RSA)
            .subject(subject)
            .issuer(subject)
            .serial(serialNumberService.nextSerialNumber)
            .notBefore(now)
            .notAfter(CertificateUtils.expirationTime(now, CA_CERT_VALIDITY))
            .ca(0)
            .keyUsage(KeyUsage.digitalSignature or KeyUsage.keyCertSign or KeyUsage.cRLSign)
            .selfSigned()
            .buildCredential()
    }

    private companion object {
        val logger = LoggerFactory.getLogger(CaCredentialProvider::class.java)
    }
}
