// Stand-in for org.jscep.server.CertificateAuthority of the callback-style jscep server API, which no jscep release ships.
package org.jscep.server;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.transaction.TransactionId;

/**
 * The CA behind a {@link ScepServer}. Each operation reports its result through the builder, which may be
 * filled later on any thread; an {@link org.jscep.transaction.OperationFailureException} passed to
 * {@link ScepResponseBuilder#error} becomes a failed CertRep.
 */
public interface CertificateAuthority {

    void getCapabilities(String identifier, ScepResponseBuilder builder);

    void getCaCertificate(String identifier, ScepResponseBuilder builder);

    void getNextCaCertificate(String identifier, ScepResponseBuilder builder);

    void enrol(PKCS10CertificationRequest request, X509Certificate sender, TransactionId transId, ScepResponseBuilder builder);

    void getCertInitial(X500Name issuer, X500Name subject, TransactionId transId, ScepResponseBuilder builder);

    void getCert(X500Name issuer, BigInteger serial, ScepResponseBuilder builder);

    void getCrl(X500Name issuer, BigInteger serial, ScepResponseBuilder builder);

    /**
     * The certificate and key that decrypt the requests' pkcsPkiEnvelope.
     */
    X509Certificate getRecipient();

    PrivateKey getRecipientKey();

    /**
     * The certificate, key and chain that sign the responses.
     */
    X509Certificate getSigner();

    PrivateKey getSignerKey();

    X509Certificate[] getSignerCertificateChain();
}
