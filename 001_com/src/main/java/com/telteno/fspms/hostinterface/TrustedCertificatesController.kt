/*
 * Keeps the TLS certificate fingerprint bytes in memory and serves them on the host interface
 * command endpoint. The bytes are read once at construction. On each KeyPairUpdatedEvent they are
 * read again, but only if the signer reports that the event's domain key pair changed.
 */
package com.telteno.fspms.hostinterface

import com.telteno.fspms.https.TrustedCertificatesRepository
import com.telteno.fspms.keys.KeyPairUpdatedEvent
import com.telteno.fspms.utils.ContentSigner
import org.springframework.context.ApplicationListener
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
class TrustedCertificatesController(
    private val repository: TrustedCertificatesRepository,
    private val signer: ContentSigner
    ) : ApplicationListener<KeyPairUpdatedEvent> {

  /**
   * Read while the bean is constructed, so the repository must already be able to answer at
   * startup.
   */
  private var content: ByteArray = repository.getTlsCertificateFingerprint()

  @GetMapping(
      path = ["/fsms/fsmsh.dll"], params = ["FSMSCommand=GetTrustedCertificates"],
      produces = [MediaType.TEXT_PLAIN_VALUE]
  )
  fun certificateBodies(): ByteArray = content

  override fun onApplicationEvent(event: KeyPairUpdatedEvent) {
    // Events whose domain key pair is unchanged leave the cached bytes as they are.
    if (signer.hasKeyPairChanged(event.domainId))
      content = repository.getTlsCertificateFingerprint()
  }
}
