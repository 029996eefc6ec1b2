/*
 * Reloads trusted certificates on a key pair update, but only when the signer reports that the
 * event's domain affects its own key pair.
 */
package com.telteno.fspms.https

import com.telteno.fspms.keys.KeyPairUpdatedEvent
import com.telteno.fspms.utils.ContentSigner
import org.springframework.context.ApplicationListener
import org.springframework.stereotype.Component

@Component
class KeyPairUpdateListener(
    private val service: TrustedCertificatesService,
    private val signer: ContentSigner
) : ApplicationListener<KeyPairUpdatedEvent> {

  override fun onApplicationEvent(event: KeyPairUpdatedEvent) {
    if (signer.hasKeyPairChanged(event.domainId)) {
      service.reloadTrustedCertificates()
    }
  }

}
