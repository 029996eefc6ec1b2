// Stand-in for org.jscep.server.ScepResponseBuilder of the callback-style jscep server API, which no jscep release ships.
package org.jscep.server;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.jscep.message.CertRep;
import org.jscep.message.PkcsPkiEnvelopeEncoder;
import org.jscep.message.PkiMessage;
import org.jscep.message.PkiMessageEncoder;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.Nonce;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transport.response.Capability;

/**
 * Receives the result of one SCEP operation from the {@link CertificateAuthority}, from any thread, and turns it
 * into the HTTP response passed to the server's callback. Only the first result counts.
 */
public final class ScepResponseBuilder {

    private final CertificateAuthority ca;
    private final BiConsumer<ScepResponse, Throwable> callback;
    private final AtomicBoolean done = new AtomicBoolean();

    // the decoded PKIOperation request, its sender and the algorithms of the response
    private volatile PkiMessage<?> request;
    private X509Certificate sender;
    private String cipher;
    private String signatureAlgorithm;

    ScepResponseBuilder(CertificateAuthority ca, BiConsumer<ScepResponse, Throwable> callback) {
        this.ca = ca;
        this.callback = callback;
    }

    void pkiMessage(PkiMessage<?> request, X509Certificate sender, String cipher, String signatureAlgorithm) {
        this.sender = sender;
        this.cipher = cipher;
        this.signatureAlgorithm = signatureAlgorithm;
        this.request = request;
    }

    /**
     * GetCACaps: one capability a line.
     */
    public void capabilities(Set<Capability> capabilities) {
        complete(() -> {
            StringBuilder text = new StringBuilder();
            capabilities.forEach(capability -> text.append(capability).append('\n'));
            return new ScepResponse(200, "text/plain", text.toString().getBytes(StandardCharsets.US_ASCII));
        });
    }

    /**
     * GetCACert: the CA certificate alone, or a degenerate PKCS#7 of the CA and RA certificates.
     */
    public void caCertificate(List<X509Certificate> certificates) {
        complete(() -> certificates.isEmpty()
                ? ScepResponse.text(500, "GetCaCert failed to obtain CA from store")
                : certificates.size() == 1
                ? new ScepResponse(200, "application/x-x509-ca-cert", certificates.get(0).getEncoded())
                : new ScepResponse(200, "application/x-x509-ca-ra-cert", certificates(certificates, false).getEncoded()));
    }

    /**
     * GetNextCACert: the next CA certificates in a PKCS#7 signed by the signer; none means not supported.
     */
    public void nextCaCertificate(List<X509Certificate> certificates) {
        complete(() -> certificates.isEmpty()
                ? ScepResponse.text(501, "GetNextCACert Not Supported")
                : new ScepResponse(200, "application/x-x509-next-ca-cert", certificates(certificates, true).getEncoded()));
    }

    /**
     * PKCSReq and GetCertInitial: the issued certificates; none means the request is pending.
     */
    public void issuedCertificate(List<X509Certificate> certificates) {
        complete(() -> certRep(certificates == null || certificates.isEmpty() ? null : certificates(certificates, false), null));
    }

    /**
     * GetCert: the certificates found; none fails with badCertId.
     */
    public void foundCertificate(List<X509Certificate> certificates) {
        complete(() -> certificates.isEmpty() ? certRep(null, FailInfo.badCertId) : certRep(certificates(certificates, false), null));
    }

    /**
     * GetCRL: the CRL, null for none.
     */
    public void crl(X509CRL crl) {
        complete(() -> {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addCRLs(new JcaCRLStore(crl == null ? Collections.emptyList() : Collections.singleton(crl)));
            return certRep(generator.generate(new CMSAbsentContent()), null);
        });
    }

    /**
     * An OperationFailureException of a PKIOperation becomes a failed CertRep; any other error goes to the callback.
     */
    public void error(Throwable error) {
        if (error instanceof OperationFailureException && request != null)
            complete(() -> certRep(null, ((OperationFailureException) error).getFailInfo()));
        else if (done.compareAndSet(false, true))
            callback.accept(null, error);
    }

    void complete(ScepResponse response) {
        if (done.compareAndSet(false, true))
            callback.accept(response, null);
    }

    private void complete(Callable<ScepResponse> response) {
        ScepResponse result;
        try {
            result = response.call();
        } catch (Throwable e) {
            error(e);
            return;
        }
        complete(result);
    }

    private CMSSignedData certificates(List<X509Certificate> certificates, boolean signed) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new JcaCertStore(certificates));
        if (signed)
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .build("SHA256with" + ca.getSignerKey().getAlgorithm(), ca.getSignerKey(), ca.getSigner()));
        return generator.generate(new CMSAbsentContent());
    }

    /**
     * A CertRep answering the request: failed with failInfo if given, else successful with the data, else pending.
     */
    private ScepResponse certRep(CMSSignedData data, FailInfo failInfo) throws Exception {
        if (request == null)
            throw new IllegalStateException("No PKIOperation request to answer");
        Nonce senderNonce = Nonce.nextNonce();
        CertRep certRep = failInfo != null
                ? new CertRep(request.getTransactionId(), senderNonce, request.getSenderNonce(), failInfo)
                : data != null
                ? new CertRep(request.getTransactionId(), senderNonce, request.getSenderNonce(), data)
                : new CertRep(request.getTransactionId(), senderNonce, request.getSenderNonce());
        PkiMessageEncoder encoder = new PkiMessageEncoder(ca.getSignerKey(), ca.getSigner(), ca.getSignerCertificateChain(),
                new PkcsPkiEnvelopeEncoder(sender, cipher), signatureAlgorithm);
        return new ScepResponse(200, "application/x-pki-message", encoder.encode(certRep).getEncoded());
    }
}
