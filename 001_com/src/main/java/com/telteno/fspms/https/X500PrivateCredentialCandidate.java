/*
 * Immutable holder that pairs a PKCS#10 certificate request with the private key generated
 * alongside it, as returned by CertificateRequestBuilder.build().
 */
package com.telteno.fspms.https;

import java.security.PrivateKey;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public final class X500PrivateCredentialCandidate {

    private final PKCS10CertificationRequest request;
    private final PrivateKey privateKey;

    public X500PrivateCredentialCandidate(PKCS10CertificationRequest request, PrivateKey privateKey) {
        this.request = request;
        this.privateKey = privateKey;
    }

    public PKCS10CertificationRequest getRequest() {
        return request;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
