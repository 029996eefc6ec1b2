/*
 * Holds the certificate settings that builders share: key generation parameters, signature
 * algorithm, subject, basic constraints, key usage, extended key usage and alternative names.
 * Setters return the subclass type B through an unchecked cast, so chained calls stay on the
 * concrete builder. Subclasses call the check methods before building, and call generateKeyPair
 * when they must create the subject's keys.
 */
package com.telteno.fspms.https;

import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SecurityUtils;
import com.telteno.common.security.SignatureAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;

public abstract class CertificateBuilderBase<B extends CertificateBuilderBase> {
    private final SignatureAlgorithm keyAlgorithm;
    /**
     * Boxed so that an unset size stays null and is caught by checkKeyPairGenerationParams.
     */
    private Integer keySize;
    protected String signatureAlgorithm;
    protected X500Name subject;
    protected BasicConstraints basicConstraints;
    protected KeyUsage keyUsage;
    protected Set<KeyPurposeId> extendedKeyUsage = new HashSet<>();
    protected Set<GeneralName> subjectAlternativeNames = new HashSet<>();

    protected CertificateBuilderBase(final SignatureAlgorithm keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public B keySize(final int keySize) {
        this.keySize = keySize;
        return (B) this;
    }

    /**
     * Joins the two names with "with"; for example, SHA256 and RSA give SHA256withRSA.
     */
    public B signature(final DigestAlgorithm digestAlgorithm, final SignatureAlgorithm signatureAlgorithm) {
        return signature(digestAlgorithm.getAlgorithmNameForSignature() +
                "with" + signatureAlgorithm.getAlgorithmName());
    }

    public B signature(final String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return (B) this;
    }

    public B subject(final String subject) {
        return subject(new X500Name(subject));
    }

    public B subject(final X500Name subject) {
        this.subject = subject;
        return (B) this;
    }

    /**
     * Marks a CA whose path length limits how many intermediate CAs may follow it; for example, 0
     * allows only end entities below it.
     */
    public B ca(final int pathLength) {
        basicConstraints = new BasicConstraints(pathLength);
        return (B) this;
    }

    public B endEntity() {
        basicConstraints = new BasicConstraints(false);
        return (B) this;
    }

    /**
     * Takes the KeyUsage bit mask, such as KeyUsage.digitalSignature | KeyUsage.keyEncipherment.
     */
    public B keyUsage(final int keyUsage) {
        this.keyUsage = new KeyUsage(keyUsage);
        return (B) this;
    }

    /**
     * Replaces the set with the caller's own instance, so later single-purpose additions go into
     * that set.
     */
    public B extendedKeyUsage(final Set<KeyPurposeId> extendedKeyUsage) {
        this.extendedKeyUsage = extendedKeyUsage;
        return (B) this;
    }

    public B extendedKeyUsage(final KeyPurposeId purposeId) {
        this.extendedKeyUsage.add(purposeId);
        return (B) this;
    }
    
    /**
     * Adds to the names already set rather than replacing them.
     */
    public B subjectAlternativeNames(final Collection<GeneralName> names) {
        this.subjectAlternativeNames.addAll(names);
        return (B) this;
    }

    /**
     * The order follows the HashSet, not the order in which the names were added.
     */
    protected GeneralNames sansAsGeneralNames() {
        return new GeneralNames(subjectAlternativeNames.toArray(new GeneralName[0]));
    }

    protected void checkKeyPairGenerationParams() {
        Objects.requireNonNull(keyAlgorithm, "Algorithm for key-pair generation is not specified");
        Objects.requireNonNull(keySize, "Key size for key-pair generation is not specified");
    }

    protected void checkCertificateParams() {
        Objects.requireNonNull(subject, "Subject is not specified");
        Objects.requireNonNull(basicConstraints, "CA or end entity certificate type is not specified");
        Objects.requireNonNull(keyUsage, "Key usage is not specified");
    }

    /**
     * Uses the configured algorithm and size; call checkKeyPairGenerationParams first, because a
     * null size cannot be unboxed.
     */
    protected KeyPair generateKeyPair() {
        final KeyPairGenerator keyPairGenerator = SecurityUtils.getStandardKeyPairGenerator(keyAlgorithm);
        keyPairGenerator.initialize(keySize);
        return keyPairGenerator.genKeyPair();
    }
}
