package com.telteno.fspms.https

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * A private key with its certificate chain; the first certificate of the chain is the key's own.
 */
class Credential(
    val certificateChain: Array<X509Certificate>,
    val privateKey: PrivateKey
) {

  /**
   * A chain of just this one certificate.
   */
  constructor(certificate: X509Certificate, privateKey: PrivateKey) : this(arrayOf(certificate), privateKey)

  val certificate: X509Certificate
    get() = certificateChain[0]
}
