/*
 * Holds a loaded KeyStore and stores and reads private-key entries under the alias and key
 * password given by each FspmsCredentialType. Every write goes through the key store spec's
 * transaction, and the KeyStore that transaction returns replaces the field that all reads use.
 */
package com.telteno.fspms.https

import com.telteno.common.lang.ThrowableConsumer
import com.telteno.common.security.KeyStoreSpec
import java.nio.file.Path
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

open class CredentialRepository(keyStorePath: Path) {

  private val keyStoreSpec = KeyStoreSpec(keyStorePath, "<keystore-password>".toCharArray())

  /**
   * Volatile so that a store replaced by a transaction on one thread is seen by reads on other
   * threads.
   */
  @Volatile
  var keyStore: KeyStore = keyStoreSpec.loadKeyStore()
    private set

  fun storeCredential(credentialType: FspmsCredentialType, credential: Credential): Credential {
    doInKeyStoreTransaction {
      it.setKeyEntry(
          credentialType.alias,
          credential.privateKey,
          credentialType.keyPassword,
          credential.certificateChain
      )
    }
    return credential
  }

  protected fun doInKeyStoreTransaction(action: ThrowableConsumer<KeyStore, GeneralSecurityException>) {
    this.keyStore = keyStoreSpec.doInTransaction(action)
  }

  fun isCredentialPresent(type: FspmsCredentialType): Boolean {
    return keyStore.isKeyEntry(type.alias)
  }

  fun getCredential(type: FspmsCredentialType): Credential {
    // Reads the field once, so the chain and the key come from the same store even if a write
    // swaps it meanwhile.
    keyStore.let {
      return Credential(
          certificateChain = getCertificateChain(it, type),
          privateKey = getPrivateKey(it, type)
      )
    }
  }

  private fun getCertificateChain(keyStore: KeyStore, type: FspmsCredentialType): Array<X509Certificate> =
      keyStore.getCertificateChain(type.alias)
          .map(X509Certificate::class.java::cast)
          .toTypedArray()

  private fun getPrivateKey(keyStore: KeyStore, type: FspmsCredentialType): PrivateKey =
      keyStore.getKey(type.alias, type.keyPassword) as PrivateKey

}
