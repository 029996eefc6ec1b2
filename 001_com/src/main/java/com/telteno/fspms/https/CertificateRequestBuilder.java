/*
 * Builds a PKCS#10 certificate signing request together with a newly generated key pair. The
 * static factory fixes the key algorithm, and fluent setters (this class's challenge password plus
 * those inherited) fill in the request data. build() checks the parameters, generates the keys and
 * adds an optional challenge-password attribute and an extension-request attribute. It then signs
 * the request with the new private key and returns the request and that key together.
 */
package com.telteno.fspms.https;

import com.telteno.common.security.SignatureAlgorithm;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public final class CertificateRequestBuilder extends CertificateBuilderBase<CertificateRequestBuilder> {

    private String challengePassword;

    public static CertificateRequestBuilder keyPairAndCertificateRequest(SignatureAlgorithm keyAlgorithm) {
        return new CertificateRequestBuilder(keyAlgorithm);
    }

    private CertificateRequestBuilder(SignatureAlgorithm keyAlgorithm) {
        super(keyAlgorithm);
    }

    public CertificateRequestBuilder challengePassword(String challengePassword) {
        this.challengePassword = challengePassword;
        return this;
    }

    /**
     * Order matters here. The parameter checks run before any key is generated, and the CSR
     * builder needs the public key, so the pair must exist first. The request is then signed with
     * the private key of that same pair.
     */
    public X500PrivateCredentialCandidate build() {
        checkKeyPairGenerationParams();
        checkCertificateParams();
        var entityKeyPair = generateKeyPair();
        var csrBuilder = new JcaPKCS10CertificationRequestBuilder(subject, entityKeyPair.getPublic());
        // When no password was set, the attribute is left out entirely rather than added empty.
        if (challengePassword != null) {
            csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                                    new DERPrintableString(challengePassword));
        }
        addExtensions(csrBuilder);
        var entityPrivateKey = entityKeyPair.getPrivate();
        return new X500PrivateCredentialCandidate(sign(csrBuilder, entityPrivateKey), entityPrivateKey);
    }

    private void addExtensions(PKCS10CertificationRequestBuilder csrBuilder) {
        try {
            var extGen = new ExtensionsGenerator();
            // Basic constraints and key usage are always added and marked critical. Extended key
            // usage and subject alternative names are non-critical and added only when non-empty.
            extGen.addExtension(Extension.basicConstraints, true, basicConstraints);
            extGen.addExtension(Extension.keyUsage, true, keyUsage);
            if (!extendedKeyUsage.isEmpty()) {
                extGen.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(extendedKeyUsage.toArray(new KeyPurposeId[0])));
            }
            if (!subjectAlternativeNames.isEmpty()) {
                extGen.addExtension(Extension.subjectAlternativeName, false, sansAsGeneralNames());
            }
            // All extensions travel in one PKCS#9 extensionRequest attribute, which is how a
            // PKCS#10 request asks the issuer for extensions.
            csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
        } catch (IOException e) {
            // Encoding failures are rethrown unchecked, so build() declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private PKCS10CertificationRequest sign(PKCS10CertificationRequestBuilder csrBuilder, PrivateKey entityPrivateKey) {
        try {
            // The signer uses the inherited signatureAlgorithm name. An unusable name or key
            // surfaces as OperatorCreationException, which is rethrown unchecked.
            var contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).build(entityPrivateKey);
            return csrBuilder.build(contentSigner);
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        }
    }
}
