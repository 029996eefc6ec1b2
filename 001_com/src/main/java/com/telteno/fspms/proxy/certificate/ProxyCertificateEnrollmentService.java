/*
 * Obtains and renews this host's TLS certificate over SCEP, with every request routed through the
 * upstream client. First enrollment makes a fresh RSA key and request carrying the user's
 * credentials as challenge password. A short-lived self-signed identity over that new key signs
 * it. Renewal makes a new request but signs with the stored credential. Both end in
 * handleResponse, which rejects failure or pending and appends the CA certificate captured by the
 * client's verifier callback. It then stores the chain with the new key, either in an injected
 * ProxyTlsCredential or in the repository's TLS slot.
 */
package com.telteno.fspms.proxy.certificate;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.security.CertificateUtils;
import com.telteno.common.security.DigestAlgorithm;
import com.telteno.common.security.SignatureAlgorithm;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.hostinterface.AdminCredentials;
import com.telteno.fspms.https.CertificateBuilder;
import com.telteno.fspms.https.CertificateRequestBuilder;
import com.telteno.fspms.https.Credential;
import com.telteno.fspms.https.FspmsCredentialType;
import com.telteno.fspms.https.TlsCredentialRepository;
import com.telteno.fspms.https.TrustedCertificatesService;
import com.telteno.fspms.https.X500PrivateCredentialCandidate;
import com.telteno.fspms.proxy.ProxyTlsCredential;
import com.telteno.fspms.proxy.TrustAllUpstreamPmClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.jscep.client.Client;
import org.jscep.client.ClientException;
import org.jscep.client.EnrollmentResponse;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionException;
import org.jscep.transport.TransportException;
import org.jscep.transport.request.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProxyCertificateEnrollmentService {

	private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

	/**
	 * Renewal window in milliseconds, taken from the renewalPeriod system property and defaulting
	 * to 30 days, i.e. 2,592,000,000 ms.
	 */
	private static final long RENEWAL_PERIOD = Long.getLong("renewalPeriod", Duration.ofDays(30).toMillis());

	/**
	 * CA identifier used when asking for capabilities; the enrol calls pass the same value as a
	 * literal.
	 */
	private static final String CA_NAME = "fspms";

	/**
	 * Both functions are chosen once in the constructor and must point at the same store, so a
	 * renewed credential is what the next load returns.
	 */
	private final Supplier<Credential> loadCredential;
	private final Consumer<Credential> storeCredential;
	private final Client client;

	/**
	 * Unwraps for display: it skips one CertificateEnrollmentException layer, then one more if the
	 * cause is a TransportException. A failed transport thus shows e.g. "404 Not Found" rather
	 * than the client wrapper's text.
	 */
	public static String getMessage(Throwable e) {
		Throwable tmp = e;
		if (tmp instanceof CertificateEnrollmentException && tmp.getCause() != null) {
			tmp = tmp.getCause();
		}
		tmp = tmp.getCause() instanceof TransportException ? tmp.getCause() : tmp;
		return ResourceUtils.toCauseString(tmp.getMessage());
	}

	/**
	 * Placeholder URL for the jscep Client; the transport factory ignores the url and routes every
	 * request through the upstream client.
	 */
	private static URL ignored() {
		try {
			return new URL("https", "ignored", "");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The GET variant carries the message in a query parameter, so it is encoded as UTF-8.
	 */
	private static String urlEncode(Request msg) {
		return URLEncoder.encode(msg.getMessage(), StandardCharsets.UTF_8);
	}

	/**
	 * Drives both the renewal deadline check and the bootstrap certificate's validity window and
	 * serial.
	 */
	private final Clock clock = Clock.systemDefaultZone();
	/**
	 * Set by the verifier callback when the client accepts a trusted CA certificate, then read
	 * when building the stored chain.
	 */
	private X509Certificate caCertificate;

	public ProxyCertificateEnrollmentService(TrustAllUpstreamPmClient upstreamPmClient,
											 TrustedCertificatesService trustedCertificatesService,
											 Optional<ProxyTlsCredential> tlsCredential,
											 TlsCredentialRepository repository) {
		if (tlsCredential.isPresent()) {
			ProxyTlsCredential credential = tlsCredential.get();
			loadCredential = credential::getCredential;
			storeCredential = credential::setCredential;
		} else {
			loadCredential = () -> repository.getCredential(FspmsCredentialType.TLS);
			storeCredential = newCredential -> repository.storeCredential(FspmsCredentialType.TLS, newCredential);
		}

		// the CA certificate is accepted only if it is trusted and is a CA; it is kept for the chain
		client = new Client(ignored(), caCert -> {
			if (trustedCertificatesService.isTrusted(caCert) && CertificateUtils.isCertificateAuthority(caCert)) {
				caCertificate = caCert;
				return true;
			}
			return false;
		});

		// Both methods hit the upstream scep endpoint with the operation name. GET sends the
		// message URL-encoded in the query, while POST Base64-decodes it and sends the raw bytes
		// as the body.
		client.setTransportFactory((method, url) -> {
			switch (method) {
				case GET:
					return new HttpTransport(msg -> upstreamPmClient.get("scep?operation=" + msg.getOperation().getName() + "&message=" + urlEncode(msg)));
				case POST:
					return new HttpTransport(msg -> upstreamPmClient.post("scep?operation=" + msg.getOperation().getName(),
							Base64.getDecoder().decode(msg.getMessage().getBytes(StandardCharsets.US_ASCII))));
				default:
					throw new RuntimeException("Unknown method: " + method);
			}
		});
	}

	/**
	 * No certificate exists yet, so the request is signed by a temporary self-signed identity over
	 * the new key. Any SCEP or crypto failure is logged and rethrown wrapped.
	 */
	public void enrollForTlsCertificate(String userName, String password) throws CertificateEnrollmentException {
		String subject = CertificateUtils.getLocalHostSubjectName();
		try {
			X500PrivateCredentialCandidate candidate = credentialForEnrollment(subject, userName, password).build();
			X509Certificate identity = createBootstrapIdentity(subject, candidate);
			EnrollmentResponse response = client.enrol(identity, candidate.getPrivateKey(), candidate.getRequest(), "fspms");
			handleResponse(candidate, response, "enrollment");
		} catch (ClientException | TransactionException | GeneralSecurityException e) {
			String message = getMessage(e);
			logger.error("Certificate enrollment failed: {}", message, e);
			throw new CertificateEnrollmentException(e);
		}
	}

	/**
	 * True once now plus the renewal period passes notAfter. With the 30-day default, a
	 * certificate expiring in 29 days is due and one expiring in 31 days is not.
	 */
	public boolean isItTimeToRenewTlsCertificate() {
		long expirationTime = loadCredential.get().getCertificate().getNotAfter().getTime();
		return clock.millis() + RENEWAL_PERIOD > expirationTime;
	}

	/**
	 * No challenge password here: the stored certificate and private key act as the signer
	 * identity for the new key's request.
	 */
	public void renewTlsCertificate() throws CertificateEnrollmentException {
		String subject = CertificateUtils.getLocalHostSubjectName();
		try {
			X500PrivateCredentialCandidate candidate = credentialForEnrollment(subject).build();

			Credential credential = loadCredential.get();
			X509Certificate identity = credential.getCertificate();
			PrivateKey key = credential.getPrivateKey();
			EnrollmentResponse response = client.enrol(identity, key, candidate.getRequest(), "fspms");
			handleResponse(candidate, response, "renewal");
		} catch (ClientException | TransactionException | GeneralSecurityException e) {
			String message = getMessage(e);
			logger.error("Certificate renewal failed: {}", message, e);
			throw new CertificateEnrollmentException(e);
		}
	}

	/**
	 * Only a success response reaches the store. Failure becomes OperationFailureException
	 * carrying the CA's fail info, and pending is an error because nothing here polls. The stored
	 * credential pairs the returned chain with the candidate's new private key.
	 */
	private void handleResponse(X500PrivateCredentialCandidate candidate, EnrollmentResponse response, String action)
			throws TransactionException, GeneralSecurityException {
		if (response.isFailure()) {
			throw new OperationFailureException(response.getFailInfo());
		} else if (response.isPending()) {
			throw new TransactionException("Unexpected Pending status");
		}
		X509Certificate[] certificateChain = getCertificateChain(response);
		logSuccess(certificateChain, action);
		storeCredential.accept(new Credential(certificateChain, candidate.getPrivateKey()));
	}

	/**
	 * The certificate covers the candidate's public key and is valid one hour on each side of now.
	 * Its serial is the current epoch milliseconds, and it is signed with the strongest algorithm
	 * the CA advertises.
	 */
	private X509Certificate createBootstrapIdentity(String subjectX500Name, X500PrivateCredentialCandidate candidate) {
		ZonedDateTime now = ZonedDateTime.now(clock);
		return
			CertificateBuilder.certificate(
				candidate.getRequest().getSubjectPublicKeyInfo())
				.signature(client.getCaCapabilities(CA_NAME).getStrongestSignatureAlgorithm())
				.subject(subjectX500Name)
				.issuer(subjectX500Name)
				.serial(now.toInstant().toEpochMilli())
				.notBefore(now.minusHours(1))
				.notAfter(now.plusHours(1))
				.endEntity()
				.keyUsage(160) // digitalSignature | keyEncipherment
				.selfSigned(candidate.getPrivateKey())
				.build();
	}

	/**
	 * The challenge password is the JSON form of AdminCredentials built from the given user name
	 * and password.
	 */
	private CertificateRequestBuilder credentialForEnrollment(String subject, String userName, String password) {
		return credentialForEnrollment(subject).challengePassword(JsonUtils.toJson(new AdminCredentials(userName, password)));
	}

	/**
	 * Produces a new 2048-bit RSA key pair and a SHA-256 with RSA request for a
	 * server-authentication end-entity certificate. The request carries the local host's subject
	 * alternative names.
	 */
	private CertificateRequestBuilder credentialForEnrollment(String subject) {
		return CertificateRequestBuilder.keyPairAndCertificateRequest(SignatureAlgorithm.RSA)
			.keySize(2048)
			.signature(DigestAlgorithm.SHA256, SignatureAlgorithm.RSA)
			.subject(subject)
			.endEntity()
			.keyUsage(160) // digitalSignature | keyEncipherment
			.extendedKeyUsage(KeyPurposeId.id_kp_serverAuth)
			.subjectAlternativeNames(CertificateUtils.getLocalHostSubjectAlternativeNames());
	}

	/**
	 * Certificates from the response's store come first, followed by the CA certificate captured
	 * during verification; the null selector matches every certificate.
	 */
	private X509Certificate[] getCertificateChain(EnrollmentResponse response) throws CertStoreException {
		return Stream
			.concat(
				response.getCertStore().getCertificates(null).stream().map(cert -> (X509Certificate) cert),
				Stream.of(caCertificate))
			.toArray(X509Certificate[]::new);
	}

	/**
	 * Each entry is logged with its index in the chain, with signatures left out.
	 */
	private void logSuccess(X509Certificate[] certificateChain, String action) {
		logger.info("Certificate {} completed successfully, certificate chain:", action);
		for (int i = 0; i < certificateChain.length; i++) {
			X509Certificate certificate = certificateChain[i];
			logger.info("Certificate[{}]: {}", i, CertificateUtils.toStringWithoutSignature(certificate));
		}
	}

}
