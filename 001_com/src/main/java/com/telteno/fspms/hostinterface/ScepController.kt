/*
 * Serves SCEP over GET and POST at /scep by passing each request to a jscep ScepServer, which
 * calls back into this class's CertificateAuthority overrides and answers through a callback that
 * is turned into a Mono of ResponseEntity. For enrolment, the challenge password may carry admin
 * credentials as JSON; without them, the sender certificate must be trusted. The resulting user
 * must be a writable root-domain user before CertificateAuthorityService issues the certificate.
 * Capabilities and CA certificates are offered only for the identifier "fspms", and the RA
 * credentials of the same service sign and receive the protocol messages.
 */
package com.telteno.fspms.hostinterface

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.readValue
import com.telteno.common.json.util.JsonUtils
import com.telteno.common.security.toStringWithoutSignature
import com.telteno.common.util.getQuotedForLog
import com.telteno.commons.java.spring.reactive.join
import com.telteno.commons.java.spring.reactive.limit
import com.telteno.commons.java.spring.reactive.toBytes
import com.telteno.fspms.api.users.User
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.hostinterface.exceptions.TooBigUploadException
import com.telteno.fspms.https.AuthorizationDetails
import com.telteno.fspms.https.CertificateAuthorityService
import com.telteno.fspms.https.TrustedCertificatesService
import com.telteno.fspms.utils.reactive.CurrentEventLoop
import java.math.BigInteger
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.EnumSet
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.jscep.server.CertificateAuthority
import org.jscep.server.ScepRequest
import org.jscep.server.ScepResponse
import org.jscep.server.ScepResponseBuilder
import org.jscep.server.ScepServer
import org.jscep.transaction.FailInfo
import org.jscep.transaction.OperationFailureException
import org.jscep.transaction.TransactionId
import org.jscep.transport.response.Capability
import org.jscep.util.CertificationRequestUtils
import org.reactivestreams.Publisher
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.http.HttpHeaders
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers

/**
 * maxPackageSize comes from the system property maxUploadedPackageSize and falls back to 1048576
 * bytes when that property is absent.
 */
@RestController
class ScepController(
	private val ca: CertificateAuthorityService,
	private val authenticationManager: AuthenticationManager,
	private val trustedCertificatesService: TrustedCertificatesService,
	private val currentEventLoop: CurrentEventLoop,
	@Value("#{systemProperties ['maxUploadedPackageSize'] ?: 1048576}")
	private val maxPackageSize: Long,
) : CertificateAuthority {

	private val logger: Logger = LoggerFactory.getLogger(ScepController::class.java)
	/**
	 * The server is built with this controller as its CertificateAuthority, so every protocol
	 * operation it parses ends in one of the overrides below.
	 */
	private val scepServer = ScepServer(this)

	@GetMapping("/scep")
	fun handle(@RequestParam params: Map<String, String>): Mono<ResponseEntity<ByteArray>> =
		handle(ScepRequest("GET", null, params))

	/**
	 * A body longer than maxPackageSize fails with the TooBigUploadException supplier's error
	 * before the SCEP handler runs; otherwise all buffers are joined into one byte array that
	 * becomes the POST message.
	 */
	@PostMapping("/scep")
	fun handle(
		@RequestBody
		content: Publisher<DataBuffer>,
		@RequestParam
		params: Map<String, String>,
	): Mono<ResponseEntity<ByteArray>> =
		content
			.limit(maxPackageSize, TooBigUploadException.tooBigUploadExceptionSupplier())
			.join()
			.toBytes()
			.flatMap { handle(ScepRequest("POST", it, params)) }

	/**
	 * Bridges the callback API to Reactor: a null error completes the Mono with the converted
	 * response, and any error is passed on as the Mono's error.
	 */
	private fun handle(scepRequest: ScepRequest): Mono<ResponseEntity<ByteArray>> =
		Mono.create { sink ->
			scepServer.service(scepRequest) { res, e ->
				if (e == null) sink.success(res.toResponseEntity()) else sink.error(e)
			}
		}

	/**
	 * A null body becomes an empty array, so every response has a body.
	 */
	private fun ScepResponse.toResponseEntity(): ResponseEntity<ByteArray> =
		ResponseEntity
			.status(status)
			.headers(HttpHeaders().apply { putAll(multiValueHeaders) })
			.body(body ?: byteArrayOf())

	/**
	 * Any other identifier, including null, gets an empty capability set.
	 */
	override fun getCapabilities(identifier: String?, builder: ScepResponseBuilder) =
		if (identifier == "fspms")
			builder.capabilities(
				EnumSet.of(
					Capability.TRIPLE_DES,
					Capability.AES,
					Capability.SHA_256,
					Capability.POST_PKI_OPERATION,
					Capability.SCEP_STANDARD,
					Capability.SHA_512,
					Capability.GET_NEXT_CA_CERT,
					Capability.RENEWAL,
				)
			)
		else
			builder.capabilities(EnumSet.noneOf(Capability::class.java))

	override fun getCaCertificate(identifier: String?, builder: ScepResponseBuilder) =
		if (identifier == "fspms")
			/**
			 * The list order is the CA certificate, then the RA encryption certificate, then the
			 * RA signing certificate.
			 */
			builder.caCertificate(listOf(ca.caCertificate, ca.raEncryptionCredential.certificate, ca.raSigningCredential.certificate))
		else
			builder.caCertificate(emptyList())

	override fun getNextCaCertificate(identifier: String?, builder: ScepResponseBuilder) =
		if (identifier == "fspms") {
			// Both branches return an empty list, so no next CA certificate is offered for any
			// identifier.
			builder.nextCaCertificate(emptyList())
		} else
			builder.nextCaCertificate(emptyList())

	override fun enrol(
		request: PKCS10CertificationRequest,
		sender: X509Certificate,
		transId: TransactionId,
		builder: ScepResponseBuilder,
	) {
		// enrol returns as soon as the chain is subscribed, and the builder is completed later
		// from doOnSuccess or doOnError. Errors thrown before subscription, such as a malformed
		// challenge password, reach the catch block instead.
		try {
			val credentials = getAdminCredentials(request)
			// Without admin credentials in the challenge password, the sender certificate authorizes the request
			val authorization = credentials ?: getAuthorizationDetails(sender)
			// subscribeOn moves authentication and enrolment onto elastic threads, away from the
			// event loop. publishOn then returns to the current event loop before the builder is
			// filled. A throw in verifyUserIsRootAdmin skips enroll and goes to builder.error.
			authenticate(request, credentials, sender)
				.map { it.principal }
				.doOnNext { verifyUserIsRootAdmin(request, it) }
				.map { listOf(ca.enroll(request, authorization)) }
				.subscribeOn(Schedulers.elastic())
				.publishOn(currentEventLoop.scheduler)
				.doOnSuccess { builder.issuedCertificate(it) }
				.doOnError { builder.error(it) }
				.subscribe()
		} catch (e: Throwable) {
			builder.error(e)
		}
	}

	/**
	 * Returns null when the request has no challenge password. Invalid JSON is reported as
	 * badRequest through fail.
	 */
	private fun getAdminCredentials(request: PKCS10CertificationRequest): AdminCredentials? =
		try {
			request
				.getChallengePassword()
				?.let {
					JsonUtils.objectMapper().readValue<AdminCredentials>(it)
				}
		} catch (e: JsonProcessingException) {
			fail("challenge password is not a valid JSON", request, e)
		}

	private fun PKCS10CertificationRequest.getChallengePassword(): String? =
		try {
			CertificationRequestUtils.getChallengePassword(this)
		} catch (e: Throwable) {
			fail("unparsable challenge password attribute", this, e)
		}

	/**
	 * Records the FSPMS user name, the certificate serial as a decimal string and the subject DN
	 * as the authorization passed to enroll.
	 */
	private fun getAuthorizationDetails(certificate: X509Certificate) =
		AuthorizationDetails {
			mapOf(
				"user" to AuthUtils.FSPMS_USER.name,
				"trustedCertificateSerial" to certificate.serialNumber.toString(),
				"trustedCertificateSubject" to certificate.subjectX500Principal.name,
			)
		}

	/**
	 * This runs inside Mono.create, so a fail thrown here reaches subscribers as an error signal
	 * rather than escaping enrol.
	 */
	private fun authenticate(
		request: PKCS10CertificationRequest,
		credentials: AdminCredentials?,
		sender: X509Certificate,
	): Mono<Authentication> =
		Mono.create { sink ->
			if (credentials != null)
				sink.success(authenticateAdmin(credentials, request))
			else {
				if (!isTrusted(sender))
					// fail always throws, so sink.success below is reached only for trusted
					// senders.
					fail(
						"cannot authenticate sender=${sender.subjectX500Principal.name.getQuotedForLog()} using certificate=${sender.toStringWithoutSignature()}: certificate is not trusted",
						request,
					)
				sink.success(AuthUtils.FSPMS_USER)
			}
		}

	private fun authenticateAdmin(credentials: AdminCredentials, request: PKCS10CertificationRequest) =
		try {
			authenticationManager.authenticate(credentials.toAuthentication())
		} catch (e: AuthenticationException) {
			// Any AuthenticationException becomes badRequest, and the cause is not passed to the
			// logger.
			fail("cannot authenticate user=${credentials.user.getQuotedForLog()}", request)
		}

	private fun isTrusted(certificate: X509Certificate) = trustedCertificatesService.isTrusted(certificate)

	/**
	 * A principal that is not a User throws RuntimeException rather than
	 * OperationFailureException. A read-only user, or one without root-domain access, fails with
	 * badRequest.
	 */
	private fun verifyUserIsRootAdmin(request: PKCS10CertificationRequest, user: Any) {
		if (user !is User)
			throw RuntimeException("AuthenticationManager.authenticate() is expected to return fully authenticated Authentication with User as principal")
		if (user.isReadOnly)
			fail("user=${user.username.getQuotedForLog()} does not have enough permissions", request)
		if (!user.hasRootDomainAccess())
			fail("user=${user.username.getQuotedForLog()} does not have access to root domain", request)
	}

	private fun fail(message: String, request: PKCS10CertificationRequest, error: Throwable): Nothing =
		fail(message, request) { logger.error(it, error) }

	private fun fail(message: String, request: PKCS10CertificationRequest): Nothing =
		fail(message, request, logger::error)

	/**
	 * Every fail overload logs the request subject and message and then throws
	 * OperationFailureException with badRequest. The Nothing return type lets callers use it as
	 * the value of a catch branch.
	 */
	private fun fail(message: String, request: PKCS10CertificationRequest, logMessage: (String) -> Unit): Nothing {
		logMessage("Error while processing certificate request from subject=${request.subject.getQuotedForLog()}: $message.")
		throw OperationFailureException(FailInfo.badRequest)
	}

	/**
	 * Pending-request polling always answers with an empty certificate list.
	 */
	override fun getCertInitial(
		issuer: X500Name,
		subject: X500Name,
		transId: TransactionId,
		builder: ScepResponseBuilder,
	) = builder.issuedCertificate(emptyList())

	/**
	 * Certificate lookup by serial always returns an empty list, and CRL requests below always
	 * return null.
	 */
	override fun getCert(issuer: X500Name, serial: BigInteger, builder: ScepResponseBuilder) =
		builder.foundCertificate(emptyList())

	override fun getCrl(issuer: X500Name, serial: BigInteger, builder: ScepResponseBuilder) =
		builder.crl(null)

	/**
	 * The RA encryption credential is used as the recipient of enveloped requests, and the RA
	 * signing credential below signs responses.
	 */
	override fun getRecipient(): X509Certificate =
		ca.raEncryptionCredential.certificate

	override fun getRecipientKey(): PrivateKey =
		ca.raEncryptionCredential.privateKey

	override fun getSigner(): X509Certificate =
		ca.raSigningCredential.certificate

	override fun getSignerKey(): PrivateKey =
		ca.raSigningCredential.privateKey

	/**
	 * The chain sent with signed responses is the CA certificate followed by the RA signing
	 * certificate.
	 */
	override fun getSignerCertificateChain(): Array<X509Certificate> =
		arrayOf(ca.caCertificate, ca.raSigningCredential.certificate)

}
