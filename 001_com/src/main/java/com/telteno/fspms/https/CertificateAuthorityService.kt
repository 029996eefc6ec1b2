/*
 * Holds the SCEP server's RA encryption and RA signing credentials, both issued under the CA from
 * CaCredentialProvider, and enrolls certificate requests. Construction loads each credential from
 * the store or creates and stores it, then runs the renewal check once at once. The same check
 * then repeats on a schedule. A CaReissuedEvent replaces both credentials unconditionally so they
 * chain to the new CA. Each RA credential created here and each enrolled certificate is announced
 * with a CertificateIssuedEvent.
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
import javax.security.auth.x500.X500PrivateCredential
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.jscep.transaction.FailInfo
import org.jscep.transaction.OperationFailureException
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

@Service
@Transactional
class CertificateAuthorityService(
    private val serialNumberService: SerialNumberService,
    private val caCredentialRepository: CaCredentialRepository,
    private val certificateRepository: CertificateRepository,
    private val caCredentialProvider: CaCredentialProvider,
    private val enrollmentService: CertificateEnrollmentService,
    private val eventPublisher: ApplicationEventPublisher,
    private val clock: Clock,
) {
    private val logger = LoggerFactory.getLogger(CertificateAuthorityService::class.java)

    @get:Transactional(propagation = Propagation.SUPPORTS)
    @Volatile
    lateinit var raEncryptionCredential: X500PrivateCredential
        protected set

    @get:Transactional(propagation = Propagation.SUPPORTS)
    @Volatile
    lateinit var raSigningCredential: X500PrivateCredential
        protected set

    init {
        raEncryptionCredential = getCredential(FspmsCredentialType.RA_ENCRYPTION, ::createRaEncryptionCredential)
        raSigningCredential = getCredential(FspmsCredentialType.RA_SIGNING, ::createRaSigningCredential)
        // The renewal check runs last because it reads both lateinit properties, and reading
        // either one before it is assigned would throw.
        renewRaCredentialsIfNeeded()
    }

    @get:Transactional(propagation = Propagation.SUPPORTS)
    val caCertificate: X509Certificate
        get() = caCredentialProvider.get().certificate

    private fun getCredential(
        credentialType: FspmsCredentialType,
        creator: () -> X500PrivateCredential,
    ) = if (caCredentialRepository.isCredentialPresent(credentialType)) {
        caCredentialRepository.getCredential(credentialType)
            .let { credential ->
                val certificate = credential.certificate
                importCertificateIfNotFound(credentialType, certificate)

                X500PrivateCredential(certificate, credential.privateKey)
            }
    } else {
        createAndStoreCredential(credentialType, creator)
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

    private fun createAndStoreCredential(
        credentialType: FspmsCredentialType,
        creator: () -> X500PrivateCredential,
    ): X500PrivateCredential {
        val credential = creator()
        val certificate = credential.certificate

        caCredentialRepository.storeCredential(credentialType, Credential(certificate, credential.privateKey))
        // Revocation runs before the add, so every older certificate of this type is revoked and
        // the new one is not.
        certificateRepository.revokeAllUsedAs(credentialType)
        certificateRepository.add(credentialType, "user=${BuiltinUser.FSPMS.userName}", certificate)

        // This event is published only for newly created RA credentials, on renewal and reissue
        // alike. The stored-credential path above publishes nothing.
        eventPublisher.publishEvent(CertificateIssuedEvent(this, certificate))
        logger.info("Issued ${credentialType.name.lowercase()}_certificate=${LoggingUtils.quoteForLog(CertificateUtils.toStringWithoutSignature(certificate))}")

        return credential
    }

    internal fun createRaEncryptionCredential() = createRaCredential(KeyUsage.keyEncipherment)

    internal fun createRaSigningCredential() = createRaCredential(KeyUsage.digitalSignature)

    private fun createRaCredential(usage: Int): X500PrivateCredential {
        val subject = "CN=Acme Policy Manager SCEP server, ${CertificateUtils.getLocalHostOrganizationUnit()}"
        val now = ZonedDateTime.now(clock)

        // The issuer name and the signing key both come from the current CA credential, so a
        // credential made after a CA reissue chains to the new CA. With the default
        // RA_CERT_VALIDITY, the expiry is 365 days, or 31,536,000,000 ms, after now.
        return CertificateBuilder.keyPairAndCertificate(SignatureAlgorithm.RSA)
            .keySize(2048)
            .signature(DigestAlgorithm.SHA256, SignatureAlgorithm.RSA)
            .subject(subject)
            .issuer(caCredentialProvider.get().certificate.subjectX500Principal)
            .serial(serialNumberService.nextSerialNumber)
            .notBefore(now)
            .notAfter(CertificateUtils.expirationTime(now, RA_CERT_VALIDITY))
            .endEntity()
            .keyUsage(usage)
            .signedBy(caCredentialProvider.get())
            .buildCredential()
    }

    /**
     * The certCheckPeriod placeholder sets both the rate and the initial delay. With the default
     * of 3,600,000 ms, the first scheduled run comes an hour after startup, since init already ran
     * the check.
     */
    @Scheduled(
            fixedRateString = CERT_CHECK_PERIOD_STRING,
            initialDelayString = CERT_CHECK_PERIOD_STRING,
    )
    fun renewRaCredentialsIfNeeded() {
        // Both certificates are judged against this one instant, and each is renewed independently
        // of the other.
        val now = clock.millis()

        if (CertificateUtils.isItTimeToRenew(raEncryptionCredential.certificate, now, CERTIFICATE_RENEWAL_PERIOD)) {
            raEncryptionCredential = createAndStoreCredential(FspmsCredentialType.RA_ENCRYPTION, ::createRaEncryptionCredential)
        }

        if (CertificateUtils.isItTimeToRenew(raSigningCredential.certificate, now, CERTIFICATE_RENEWAL_PERIOD)) {
            raSigningCredential = createAndStoreCredential(FspmsCredentialType.RA_SIGNING, ::createRaSigningCredential)
        }
    }

    /**
     * Both credentials are reissued without checking their expiry, because the old ones were
     * signed with the retired CA's key.
     */
    @EventListener(CaReissuedEvent::class)
    fun reissueRaCredentials() {
        raEncryptionCredential = createAndStoreCredential(FspmsCredentialType.RA_ENCRYPTION, ::createRaEncryptionCredential)
        raSigningCredential = createAndStoreCredential(FspmsCredentialType.RA_SIGNING, ::createRaSigningCredential)
    }

    @Throws(OperationFailureException::class)
    fun enroll(
        request: PKCS10CertificationRequest,
        authorization: AuthorizationDetails,
    ): X509Certificate = try {
        enrollmentService.enroll(request, authorization)
                .also { certificate -> eventPublisher.publishEvent(CertificateIssuedEvent(this, certificate)) }
    } catch (cause: Throwable) {
        // Every Throwable is caught, whether from enrollment or from publishing the event, and
        // rethrown as an OperationFailureException with FailInfo.badRequest, keeping the original
        // as its cause.
        throw OperationFailureException(FailInfo.badRequest).initCause(cause)
    }
}
