// Stand-in for org.jscep.server.ScepServer, the callback-style jscep server API, which no jscep release ships.
package org.jscep.server;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.jscep.asn1.IssuerAndSubject;
import org.jscep.message.PkcsPkiEnvelopeDecoder;
import org.jscep.message.PkiMessage;
import org.jscep.message.PkiMessageDecoder;
import org.jscep.transport.request.Operation;

/**
 * Serves the SCEP operations (GetCACaps, GetCACert, GetNextCACert, PKIOperation) of one request by calling the
 * {@link CertificateAuthority}; the callback fires exactly once, when the CA has filled the builder, with either
 * the HTTP response or an error.
 */
public class ScepServer {

    /**
     * pkcsPkiEnvelope ciphers by OID, named as PkcsPkiEnvelopeEncoder takes them; a response uses the request's.
     */
    private static final Map<ASN1ObjectIdentifier, String> CIPHERS = Map.of(
            CMSAlgorithm.DES_CBC, "DES",
            CMSAlgorithm.DES_EDE3_CBC, "DESede",
            CMSAlgorithm.AES128_CBC, "AES_128",
            CMSAlgorithm.AES192_CBC, "AES_192",
            CMSAlgorithm.AES256_CBC, "AES_256");

    private final CertificateAuthority ca;

    public ScepServer(CertificateAuthority ca) {
        this.ca = ca;
    }

    public void service(ScepRequest request, BiConsumer<ScepResponse, Throwable> callback) {
        ScepResponseBuilder builder = new ScepResponseBuilder(ca, callback);
        try {
            String operation = request.getParameter("operation");
            if (operation == null) {
                builder.complete(ScepResponse.text(400, "Missing \"operation\" parameter."));
                return;
            }
            Operation op;
            try {
                op = Operation.forName(operation);
            } catch (IllegalArgumentException e) {
                builder.complete(ScepResponse.text(400, "Invalid \"operation\" parameter."));
                return;
            }
            // PKIOperation may be sent with GET or POST, the other operations only with GET
            boolean pki = op == Operation.PKI_OPERATION;
            if (!"GET".equals(request.getMethod()) && !(pki && "POST".equals(request.getMethod()))) {
                builder.complete(new ScepResponse(405, null, null).header("Allow", pki ? "GET, POST" : "GET"));
                return;
            }
            String message = request.getParameter("message");
            switch (op) {
                case GET_CA_CAPS:
                    ca.getCapabilities(message, builder);
                    break;
                case GET_CA_CERT:
                    ca.getCaCertificate(message, builder);
                    break;
                case GET_NEXT_CA_CERT:
                    ca.getNextCaCertificate(message, builder);
                    break;
                default:
                    // a GET carries the message as Base64 whose '+' may have been decoded to ' '
                    pkiOperation("POST".equals(request.getMethod()) ? request.getBody() : Base64.decode(message.replace(' ', '+')), builder);
            }
        } catch (Throwable e) {
            builder.error(e);
        }
    }

    private void pkiOperation(byte[] body, ScepResponseBuilder builder) throws Exception {
        CMSSignedData signedData = new CMSSignedData(body);
        SignerInformation signerInfo = signedData.getSignerInfos().iterator().next();
        X509CertificateHolder senderHolder = (X509CertificateHolder) signedData.getCertificates().getMatches(signerInfo.getSID()).iterator().next();
        X509Certificate sender = new JcaX509CertificateConverter().getCertificate(senderHolder);
        PkiMessage<?> message = new PkiMessageDecoder(sender, new PkcsPkiEnvelopeDecoder(ca.getRecipient(), ca.getRecipientKey())).decode(signedData);

        // the response is encrypted with the request's cipher and signed with its digest
        ASN1ObjectIdentifier cipher = new CMSEnvelopedData((byte[]) signedData.getSignedContent().getContent()).getContentEncryptionAlgorithm().getAlgorithm();
        String digest = new DefaultAlgorithmNameFinder().getAlgorithmName(signerInfo.getDigestAlgorithmID()).replace("-", "");
        builder.pkiMessage(message, sender, CIPHERS.getOrDefault(cipher, "AES"), digest + "with" + ca.getSignerKey().getAlgorithm());

        Object data = message.getMessageData();
        switch (message.getMessageType()) {
            case PKCS_REQ:
                ca.enrol((PKCS10CertificationRequest) data, sender, message.getTransactionId(), builder);
                break;
            case GET_CERT_INITIAL:
                IssuerAndSubject issuerAndSubject = (IssuerAndSubject) data;
                ca.getCertInitial(issuerAndSubject.getIssuer(), issuerAndSubject.getSubject(), message.getTransactionId(), builder);
                break;
            case GET_CERT:
                IssuerAndSerialNumber certId = (IssuerAndSerialNumber) data;
                ca.getCert(certId.getName(), certId.getSerialNumber().getValue(), builder);
                break;
            case GET_CRL:
                IssuerAndSerialNumber crlId = (IssuerAndSerialNumber) data;
                ca.getCrl(crlId.getName(), crlId.getSerialNumber().getValue(), builder);
                break;
            default:
                throw new IllegalArgumentException("Unexpected SCEP message type " + message.getMessageType());
        }
    }
}
