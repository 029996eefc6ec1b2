/*
 * Supplies this host's TLS credential and enrolls a new one when none is stored or the stored one
 * must be replaced. Enrollment builds a 2048-bit RSA key pair and a SHA-256 signed request for the
 * local host names, for signature, key encipherment and server authentication. It puts the FSPMS
 * user's name and password as JSON in the challenge password, then sends the request with the same
 * admin credentials. The issued certificate and the new private key form the credential.
 */
package com.telteno.fspms.https

import com.telteno.common.json.util.JsonUtils
import com.telteno.common.security.CertificateUtils
import com.telteno.common.security.DigestAlgorithm
import com.telteno.common.security.SignatureAlgorithm
import com.telteno.fspms.auth.AuthUtils
import com.telteno.fspms.hostinterface.AdminCredentials
import java.time.Clock
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.springframework.stereotype.Repository

@Repository
class MasterTlsCredential(
    repository: TlsCredentialRepository,
    enrollmentService: CertificateEnrollmentService,
    clock: Clock
) : TlsCredential(
    repository,
    {
      CertificateRequestBuilder
          .keyPairAndCertificateRequest(SignatureAlgorithm.RSA)
          .keySize(2048)
          .signature(DigestAlgorithm.SHA256, SignatureAlgorithm.RSA)
          .subject(CertificateUtils.getLocalHostSubjectName())
          .endEntity()
          .keyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment)
          .extendedKeyUsage(KeyPurposeId.id_kp_serverAuth)
          .subjectAlternativeNames(CertificateUtils.getLocalHostSubjectAlternativeNames())
          .challengePassword(JsonUtils.toJson(AdminCredentials(
              name = AuthUtils.FSPMS_USER.name,
              password = AuthUtils.FSPMS_USER.credentials as String
          )))
          .build()
          .let {
            Credential(
                enrollmentService.enroll(it.request,
                    AdminCredentials(name = AuthUtils.FSPMS_USER.name,
                        password = AuthUtils.FSPMS_USER.credentials as String)),
                it.privateKey)
          }
    }
) {

  // Re-enrolls when the stored certificate is a deprecated self-signed one, or a CA-signed one due for renewal
  override var credential: Credential =
      if (repository.isCredentialPresent(FspmsCredentialType.TLS))
        // The base class initializer has already run and stored a credential if none existed, so
        // this branch is the usual one. Since && binds tighter than ||, a deprecated self-signed
        // certificate is always replaced, and the renewal check applies only to CA-signed ones.
        // For example, a CA-signed certificate that is due for renewal is re-enrolled, while a
        // non-CA one due for renewal is kept.
        repository.getCredential(FspmsCredentialType.TLS).let {
          (CertificateUtils.isDeprecatedSelfSigned(it.certificate)
              || CertificateUtils.isItTimeToRenew(it.certificate, clock.millis(), CERTIFICATE_RENEWAL_PERIOD)
              && CertificateUtils.isFspmCaSigned(it.certificate))
              .let { certNeedsRenewal ->
                if (certNeedsRenewal)
                  repository.storeCredential(FspmsCredentialType.TLS, initializeCredential())
                else
                  it
              }
        } else
        repository.storeCredential(FspmsCredentialType.TLS, initializeCredential())
    set(value) {
      field = repository.storeCredential(FspmsCredentialType.TLS, value)
    }
}
