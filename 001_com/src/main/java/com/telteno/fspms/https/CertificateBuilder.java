/*
 * Builds X509v3 certificates with Bouncy Castle, either for an existing subject public key or
 * together with a freshly generated key pair. Callers start from one of the two factories. They
 * set the subject, key usage and CA or end-entity type on the inherited base, and set the issuer,
 * serial, validity and a signer here. They then call build for a bare certificate or
 * buildCredential for a certificate plus its private key. Both paths validate the settings, add
 * the extensions and sign with the configured signature algorithm, rethrowing checked library
 * errors as unchecked ones.
 */
package com.telteno.fspms.https;

import com.telteno.common.security.CertificateUtils;
import com.telteno.common.security.SignatureAlgorithm;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Provides an interface to generate X509v3 certificates via an easily extendible builder.
 */
public final class CertificateBuilder extends CertificateBuilderBase<CertificateBuilder> {
    /**
     * Set only by the certificate factory; null marks a builder meant for buildCredential, and
     * build rejects it.
     */
    private final SubjectPublicKeyInfo subjectPublicKeyInfo;
    private X500Name issuer;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    /**
     * Maps the subject key pair to the signing key; selfSigned() uses the generated pair's private
     * key, while the other signer options ignore the pair.
     */
    private Function<KeyPair, PrivateKey> issuerPrivateKey;
    // Gets the self-issued identifier supplier; issuer-signed certificates ignore it and use the issuer certificate
    private Function<Supplier<AuthorityKeyIdentifier>, AuthorityKeyIdentifier> authorityKeyIdentifier;

    /**
     * Starting point for buildCredential: the key pair is generated with this algorithm, so a key
     * size must also be set.
     */
    public static CertificateBuilder keyPairAndCertificate(final SignatureAlgorithm keyAlgorithm) {
        return new CertificateBuilder(keyAlgorithm, null);
    }

    /**
     * Starting point for build: the certificate certifies the given public key and no key pair is
     * generated.
     */
    public static CertificateBuilder certificate(final SubjectPublicKeyInfo subjectPublicKeyInfo) {
        return new CertificateBuilder(null, subjectPublicKeyInfo);
    }

    private CertificateBuilder(final SignatureAlgorithm keyAlgorithm,
                               final SubjectPublicKeyInfo subjectPublicKeyInfo) {
        super(keyAlgorithm);
        this.subjectPublicKeyInfo = subjectPublicKeyInfo;
    }

    public CertificateBuilder issuer(final String issuer) {
        return issuer(new X500Name(issuer));
    }

    /**
     * Converts through the principal's DER encoding so the issuer name keeps its exact encoded
     * form.
     */
    public CertificateBuilder issuer(final X500Principal issuer) {
        return issuer(X500Name.getInstance(issuer.getEncoded()));
    }

    private CertificateBuilder issuer(final X500Name issuer) {
        this.issuer = issuer;
        return this;
    }

    public CertificateBuilder serial(final long serial) {
        this.serial = BigInteger.valueOf(serial);
        return this;
    }

    /**
     * Converted through the instant, so the zone only fixes the moment: 10:00 at UTC+2 is stored
     * as 08:00 UTC.
     */
    public CertificateBuilder notBefore(final ZonedDateTime notBefore) {
        this.notBefore = Date.from(notBefore.toInstant());
        return this;
    }

    public CertificateBuilder notAfter(final ZonedDateTime notAfter) {
        this.notAfter = Date.from(notAfter.toInstant());
        return this;
    }

    /**
     * Signs with the private key of the pair generated in buildCredential, and derives the
     * authority key identifier from the subject's own key, the issuer and the serial.
     */
    public CertificateBuilder selfSigned() {
        issuerPrivateKey = KeyPair::getPrivate;
        authorityKeyIdentifier = Supplier::get;
        return this;
    }

    /**
     * Signs with the supplied key instead of a generated one, but still builds the self-issued
     * authority key identifier.
     */
    public CertificateBuilder selfSigned(final PrivateKey privateKey) {
        issuerPrivateKey = keyPair -> privateKey;
        authorityKeyIdentifier = Supplier::get;
        return this;
    }

    /**
     * Signs with the issuer's private key and takes the authority key identifier that
     * CertificateUtils derives from the issuer certificate, tying the chain to that certificate.
     */
    public CertificateBuilder signedBy(final X500PrivateCredential issuerCredential) {
        issuerPrivateKey = keyPair -> issuerCredential.getPrivateKey();
        authorityKeyIdentifier = supplier -> CertificateUtils.getAuthorityKeyIdentifierExtension(issuerCredential.getCertificate());
        return this;
    }

    /**
     * Checks the subject key first, then the shared settings, and passes null as the key pair to
     * the signer function because no pair exists on this path.
     */
    public X509Certificate build() {
        Objects.requireNonNull(subjectPublicKeyInfo, "Subject public key is not specified");
        checkCertificateParams();

        final X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter,
                subject, subjectPublicKeyInfo);
        addExtensions(certBuilder, subjectPublicKeyInfo);
        return sign(certBuilder, issuerPrivateKey.apply(null));
    }

    public X500PrivateCredential buildCredential() {
        checkKeyPairGenerationParams();
        checkCertificateParams();

        // The fresh pair supplies the certified public key and, for selfSigned(), the signing key;
        // its private key is returned with the signed certificate.
        final KeyPair entityKeyPair = generateKeyPair();
        final SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo
                .getInstance(entityKeyPair.getPublic().getEncoded());
        final X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter,
                subject, publicKeyInfo);
        addExtensions(certBuilder, publicKeyInfo);
        return new X500PrivateCredential(sign(certBuilder, issuerPrivateKey.apply(entityKeyPair)),
                entityKeyPair.getPrivate());
    }

    @Override
    protected void checkCertificateParams() {
        super.checkCertificateParams();
        Objects.requireNonNull(issuer, "Issuer is not specified");
        Objects.requireNonNull(notBefore, "NotBefore is not specified");
        Objects.requireNonNull(notAfter, "NotAfter is not specified");
        Objects.requireNonNull(serial, "Serial is not specified");
        Objects.requireNonNull(issuerPrivateKey, "Self-signed or signer certificate is not specified");
    }

    private void addExtensions(final X509v3CertificateBuilder certBuilder,
                               final SubjectPublicKeyInfo entityPublicKey) {
        try {
            final JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false,
                    extensionUtils.createSubjectKeyIdentifier(entityPublicKey));
            // The supplier lambda is evaluated only for self-issued certificates, and signedBy
            // ignores it; for self-issuance it combines the subject key, issuer name and serial.
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false,
                    authorityKeyIdentifier.apply(() -> extensionUtils
                            .createAuthorityKeyIdentifier(entityPublicKey,
                                new GeneralNames(new GeneralName(issuer)), serial)));
            // Basic constraints and key usage are marked critical, so a verifier that does not
            // understand them must reject the certificate.
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);
            certBuilder.addExtension(Extension.keyUsage, true, keyUsage);

            // Extended key usage and alternative names are written only when at least one entry is
            // set, and both are non-critical.
            if (!extendedKeyUsage.isEmpty()) {
                certBuilder.addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(extendedKeyUsage.toArray(new KeyPurposeId[0])));
            }
            if (!subjectAlternativeNames.isEmpty()) {
                certBuilder.addExtension(Extension.subjectAlternativeName, false, sansAsGeneralNames());
            }
        } catch (CertIOException | NoSuchAlgorithmException e) {
            // Rethrow as an unchecked error
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the signer from the algorithm name, such as SHA256withRSA, signs the to-be-signed
     * structure and converts the resulting holder into a JCA certificate.
     */
    private X509Certificate sign(final X509v3CertificateBuilder certBuilder,
                                 final PrivateKey issuerPrivateKey) {
        try {
            final ContentSigner certSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(issuerPrivateKey);
            final X509CertificateHolder certHolder = certBuilder.build(certSigner);
            return new JcaX509CertificateConverter().getCertificate(certHolder);
        } catch (OperatorCreationException | CertificateException e) {
            // Rethrow as an unchecked error
            throw new RuntimeException(e);
        }
    }
}
