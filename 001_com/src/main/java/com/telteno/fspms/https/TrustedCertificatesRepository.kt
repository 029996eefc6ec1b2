/*
 * Builds signed plain-text payloads that clients can check against a signature: the list of
 * trusted certificates and the fingerprint of the master TLS certificate. get() puts the master
 * TLS chain first, then the certificates the certificate repository marks as trusted. It writes
 * them one per line, in Base64, below an expiry time set one day ahead. sign() adds a signature
 * line over all the text before it. Every line ends with CRLF, and the result is turned into bytes
 * as US-ASCII.
 */
package com.telteno.fspms.https

import com.telteno.common.lang.getSha256
import com.telteno.common.lang.toBase64
import com.telteno.fspms.tools.host.TrustedCertificates
import com.telteno.fspms.utils.ContentSigner
import java.nio.charset.StandardCharsets
import java.time.Clock
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.function.Supplier
import kotlin.streams.asSequence
import org.springframework.stereotype.Repository

@Repository
class TrustedCertificatesRepository(private val masterTlsCredential: MasterTlsCredential,
                                    private val certificateRepository: CertificateRepository,
                                    private val clock: Clock,
                                    private val signer: ContentSigner) : Supplier<TrustedCertificates> {

    override fun get(): TrustedCertificates {
        // Duplicates are not removed, so a certificate that is in both sources appears twice.
        val chain = Arrays.stream(masterTlsCredential.credential.certificateChain).asSequence() + certificateRepository.trusted

        // These are the DER encodings, kept raw next to the signed text so that trust checks can
        // compare bytes directly.
        val certificateBodies = chain.map { x509Certificate -> x509Certificate.encoded }.toList()

        // Expiration time first, then one Base64-encoded certificate per line
        val content = (
                sequenceOf(expirationTime()) +
                        certificateBodies.map { body -> body.toBase64() }
                ).joinToString(LINE_DELIMITER, postfix = LINE_DELIMITER)

        return TrustedCertificates(sign(content), certificateBodies)
    }

    fun getTlsCertificateFingerprint(): ByteArray {
        val encoded = masterTlsCredential.credential.certificate.encoded
        // The payload is a single line holding the Base64 of the getSha256 digest, so it uses the
        // same format as the certificate list but with no expiry line.
        val stringContent = getSha256(encoded).toBase64() + LINE_DELIMITER
        return sign(stringContent)
    }

    private fun sign(stringContent: String): ByteArray {
        // The signature covers the exact bytes, including the final CRLF, so "T\r\nA\r\n" becomes
        // "T\r\nA\r\nS\r\n" and a verifier must remove the last line before checking.
        val content = stringContent + signer.sign(stringContent.bytes).toBase64() + LINE_DELIMITER
        return content.bytes
    }

    /**
     * Example: if clock.millis() is 1000, the line is "86401000", which is 1000 + 86400000.
     */
    private fun expirationTime() = (clock.millis() + EXPIRATION_TIMEOUT).toString()

    private val String.bytes: ByteArray
        get() = toByteArray(StandardCharsets.US_ASCII)

    companion object {
        private const val LINE_DELIMITER = "\r\n"
        val EXPIRATION_TIMEOUT = TimeUnit.DAYS.toMillis(1)
    }
}
