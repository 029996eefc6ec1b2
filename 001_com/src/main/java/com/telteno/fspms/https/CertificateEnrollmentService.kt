/*
 * Issues an end-entity TLS certificate from a PKCS#10 request, signs it with the CA credential,
 * and stores it in the certificate repository. enroll checks the request's own signature, reads
 * the first requested extension set, and rejects CA requests and unsupported critical extensions.
 * Only then does it reserve a serial and build the certificate. The private helpers filter key
 * usage, extended key usage and alternative names through getExtensionValue, whose empty Optional
 * lets each missing extension fall back to a default.
 */
package com.telteno.fspms.https

import com.telteno.common.security.CertificateUtils
import com.telteno.common.security.DigestAlgorithm
import com.telteno.common.security.SignatureAlgorithm
import com.telteno.common.util.LoggingUtils
import com.telteno.fspms.api.serial.SerialNumberService
import java.lang.Long.getLong
import java.security.Provider
import java.security.cert.X509Certificate
import java.time.Clock
import java.time.Duration
import java.time.ZonedDateTime
import java.util.Arrays
import java.util.Optional
import java.util.stream.Collectors
import java.util.stream.Stream
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.OperatorCreationException
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

/** The service that enrolls (issues) new certificates. */
@Service
class CertificateEnrollmentService(
    private val clock: Clock,
    private val certificateRepository: CertificateRepository,
    private val serialNumberService: SerialNumberService,
    private val caCredentialProvider: CaCredentialProvider
) {
    /**
     * Pins the request signature check to this Bouncy Castle instance instead of the JVM's
     * registered providers.
     */
    private val bcProvider: Provider = BouncyCastleProvider()

    private val logger: Logger = LoggerFactory.getLogger(
        CertificateEnrollmentService::class.java
    )

    /**
     * Returns the certificate only after it is stored; every exception, including failed checks
     * raised as IllegalArgumentException, is logged and rethrown unchanged.
     */
    fun enroll(
        request: PKCS10CertificationRequest,
        authorization: AuthorizationDetails
    ): X509Certificate {
        val subject = request.subject
        // Evaluated before the try block, so a failure here escapes without the error log below.
        val authorizedBy = LoggingUtils.formatAsLogFields(authorization.get())
        try {
            // Runs first, so a request with a bad signature never reaches credential lookup or
            // serial allocation.
            verifySignature(request)
            val issuerCredential = caCredentialProvider.get()
            val requestedExtensions = getRequestedExtensions(request)
            checkBasicConstraints(requestedExtensions)
            checkForUnsupportedCriticalExtensions(requestedExtensions)
            val now = ZonedDateTime.now(clock)
            // Called only after all request checks pass, so rejected requests never ask for a
            // serial number.
            val serial = serialNumberService.getNextSerialNumber()
            // Validity runs from now for TLS_CERT_VALIDITY, read from the tlsCertValidity system
            // property in milliseconds and otherwise 365 days (31,536,000,000 ms).
            val certificate = CertificateBuilder.certificate(request.subjectPublicKeyInfo)
                .signature(DigestAlgorithm.SHA256, SignatureAlgorithm.RSA)
                .subject(subject)
                .issuer(issuerCredential.certificate.subjectX500Principal)
                .serial(serial)
                .notBefore(now)
                .notAfter(CertificateUtils.expirationTime(now, TLS_CERT_VALIDITY))
                .endEntity()
                .keyUsage(getUsage(requestedExtensions))
                .extendedKeyUsage(getExtendedUsage(requestedExtensions))
                .subjectAlternativeNames(getSubjectAlternativeNames(requestedExtensions))
                .signedBy(issuerCredential)
                .build()
            // Stored as a TLS credential with the formatted authorization before the success is
            // logged.
            certificateRepository.add(
                FspmsCredentialType.TLS,
                authorizedBy,
                certificate
            )
            logger.info(
                "Issued server TLS certificate for subject=" + LoggingUtils.quoteForLog(subject) + " " + "authorized by " + authorizedBy + ", " + "certificate=" + LoggingUtils.quoteForLog(
                    CertificateUtils.toStringWithoutSignature(certificate)
                )
            )
            return certificate
        } catch (cause: Throwable) {
            logger.error(
                "Failed to issue certificate for subject=" + LoggingUtils.quoteForLog(subject) + " " + "authorized by " + authorizedBy + ":",
                cause
            )
            throw cause
        }
    }

    /**
     * Throws IllegalArgumentException when the signature fails against the request's own public
     * key; an OperatorCreationException is wrapped in RuntimeException.
     */
    private fun verifySignature(request: PKCS10CertificationRequest) = try {
        val verifierProvider = JcaContentVerifierProviderBuilder()
            .setProvider(bcProvider)
            .build(request.subjectPublicKeyInfo)
        require(request.isSignatureValid(verifierProvider)) { "Signature is invalid" }
    } catch (e: OperatorCreationException) {
        throw RuntimeException(e)
    }

    /**
     * Parses the first value of the first pkcs-9 extensionRequest attribute; a request without it
     * yields an empty Optional, and further values are ignored.
     */
    private fun getRequestedExtensions(request: PKCS10CertificationRequest): Optional<Extensions> =
        request
            .let { Stream.of(it) }
            .flatMap { Arrays.stream(it.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) }
            .flatMap { Arrays.stream(it.attributeValues) }
            .map { Extensions.getInstance(it) }.findFirst()

    /**
     * Rejects only a basicConstraints extension with cA true; absent or cA false passes.
     */
    private fun checkBasicConstraints(requestedExtensions: Optional<Extensions>) {
        getExtensionValue(requestedExtensions, Extension.basicConstraints)
            .map { asn1Encodable -> BasicConstraints.getInstance(asn1Encodable) }
            .ifPresent { if (it.isCA) throw IllegalArgumentException("CA certificate enrollment is not supported") }
    }

    /**
     * Critical OIDs outside SUPPORTED_TLS_EXTENSIONS are rejected; non-critical unknown extensions
     * pass this check.
     */
    private fun checkForUnsupportedCriticalExtensions(requestedExtensions: Optional<Extensions>) {
        requestedExtensions.ifPresent { extensions ->
            val criticalExtensions =
                extensions.criticalExtensionOIDs.toSet() - SUPPORTED_TLS_EXTENSIONS
            require(criticalExtensions.isEmpty()) { "Unsupported critical extensions found: $criticalExtensions" }
        }
    }

    /**
     * peek validates each name while collecting, so one name that is neither IP address nor DNS
     * name fails the enrollment; no extension gives an empty list.
     */
    private fun getSubjectAlternativeNames(extensions: Optional<Extensions>): List<GeneralName> =
        getExtensionValue(extensions, Extension.subjectAlternativeName)
            .map { asn1Encodable -> GeneralNames.getInstance(asn1Encodable) }
            .map { value ->
                Arrays.stream(value.names).peek {
                    require(it.tagNo == GeneralName.iPAddress || it.tagNo == GeneralName.dNSName) { "Only " +
                                "IP addresses and DNS names are supported in Subject Alternative Names: $it" }
                }
            }
            .orElse(Stream.empty()).collect(Collectors.toList())

    /**
     * Builds a KeyUsage bit mask; with no requested key usage, digitalSignature (128) and
     * keyEncipherment (32) together give 160.
     */
    private fun getUsage(requestedExtensions: Optional<Extensions>): Int {
        val keyUsageExtension = getExtensionValue(requestedExtensions, Extension.keyUsage)
            .map { asn1Encodable -> KeyUsage.getInstance(asn1Encodable) }
        var usage = 0
        if (keyUsageExtension.isPresent) {
            val keyUsage = keyUsageExtension.get()
            if (keyUsage.hasUsages(KeyUsage.digitalSignature)) {
                usage = usage or KeyUsage.digitalSignature
            }
            if (keyUsage.hasUsages(KeyUsage.keyEncipherment)) {
                usage = usage or KeyUsage.keyEncipherment
            }
            // Masking with the complement of 128 | 32 keeps only unsupported bits, so
            // digitalSignature plus dataEncipherment (16) leaves 16 and is rejected.
            require(
                ((keyUsage.toASN1Primitive() as DERBitString).intValue()
                        and (KeyUsage.digitalSignature or KeyUsage.keyEncipherment).inv()) == 0
            ) { "Only Digital Signature and Key Encipherment Key Usages are supported" }
            // Fails a bit string that sets neither supported bit.
            require(usage != 0) { "No supported Key Usage specified" }
        } else {
            // Default when no Key Usage extension was requested
            usage = KeyUsage.digitalSignature or KeyUsage.keyEncipherment
        }
        return usage
    }

    /**
     * An absent extension gives an empty set; otherwise the purposes must be a non-empty subset of
     * serverAuth and clientAuth.
     */
    private fun getExtendedUsage(requestedExtensions: Optional<Extensions>): Set<KeyPurposeId> =
        getExtensionValue(requestedExtensions, Extension.extendedKeyUsage)
            .map { asn1Encodable -> ExtendedKeyUsage.getInstance(asn1Encodable) }
            .map {
                (it.usages.toMutableSet().apply {
                    // retainAll returns true when it removed something, so any other purpose fails
                    // this check.
                    require(
                        !retainAll(
                            setOf(
                                KeyPurposeId.id_kp_serverAuth,
                                KeyPurposeId.id_kp_clientAuth
                            )
                        )
                    ) { "Only Server Authentication and Client Authentication Extended Key Usages are supported" }
                    require(isNotEmpty()) { "No supported Extended Key Usages specified" }
                }).toSet()
            }
            .orElse(emptySet())

    /**
     * Optional.map turns the null that getExtension returns for a missing OID into an empty
     * Optional.
     */
    private fun getExtensionValue(
        extensions: Optional<Extensions>,
        extensionId: ASN1ObjectIdentifier
    ): Optional<ASN1Encodable> = extensions.map { it.getExtension(extensionId) }.map { it.parsedValue }
}

/** Certificate validity period. */
private val TLS_CERT_VALIDITY: Long = getLong("tlsCertValidity", Duration.ofDays(365).toMillis())

/** The set of extensions we support. */
private val SUPPORTED_TLS_EXTENSIONS = setOf(
    Extension.subjectAlternativeName, Extension.basicConstraints, Extension.keyUsage, Extension.extendedKeyUsage
)
