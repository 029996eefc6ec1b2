/*
 * Holds the current TLS credential and exposes it through a KeyManagerFactory whose single key
 * manager reads the credential on every lookup. Assigning a new credential therefore changes what
 * later handshakes present without rebuilding the factory. On construction the credential is
 * loaded from the repository, or created and stored. The key manager only answers server alias
 * choice for SSLEngine handshakes.
 */
package com.telteno.fspms.https

import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.KeyManagerFactorySpi
import javax.net.ssl.ManagerFactoryParameters
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

open class TlsCredential(
    protected val repository: TlsCredentialRepository,
    protected val initializeCredential: () -> Credential
) {

  /**
   * A subclass that overrides this property still runs this initializer first, so a missing
   * credential is created and stored here. Volatile lets handshake threads see an assigned value.
   */
  @Volatile
  open var credential: Credential =
      if (repository.isCredentialPresent(FspmsCredentialType.TLS))
        repository.getCredential(FspmsCredentialType.TLS)
      else
        repository.storeCredential(FspmsCredentialType.TLS, initializeCredential())
    set(value) {
      field = repository.storeCredential(FspmsCredentialType.TLS, value)
    }

  val keyStore: KeyStore
    get() = repository.keyStore

  private val keyManagerFactory: KeyManagerFactory = TlsKeyManagerFactory()

  fun getKeyManagerFactory() = keyManagerFactory

  private inner class TlsKeyManagerFactory : KeyManagerFactory(TlsKeyManagerFactorySpi(), null, null)

  private inner class TlsKeyManagerFactorySpi : KeyManagerFactorySpi() {

    private val keyManagers = arrayOf<KeyManager>(TlsKeyManager())

    /**
     * Both init methods do nothing, because the key manager reads the credential rather than a
     * passed key store.
     */
    override fun engineInit(keyStore: KeyStore?, chars: CharArray?) {
    }

    override fun engineInit(managerFactoryParameters: ManagerFactoryParameters?) {
    }

    /**
     * Hands out a copy of the array, so callers cannot replace the shared manager inside it.
     */
    override fun engineGetKeyManagers(): Array<KeyManager> = keyManagers.clone()
  }

  @Suppress("LeakingThis")
  private inner class TlsKeyManager : X509ExtendedKeyManager() {

    override fun getClientAliases(keyType: String?, issuers: Array<Principal>?): Array<String> {
      throw UnsupportedOperationException()
    }

    override fun chooseClientAlias(keyTypes: Array<String>?, issuers: Array<Principal>?, socket: Socket?): String {
      throw UnsupportedOperationException()
    }

    override fun chooseEngineClientAlias(
        keyTypes: Array<String>?,
        issuers: Array<Principal>?,
        engine: SSLEngine?
    ): String {
      throw UnsupportedOperationException()
    }

    override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String> {
      throw UnsupportedOperationException()
    }

    override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String {
      throw UnsupportedOperationException()
    }

    /**
     * Always gives the same alias, and the chain and key lookups below ignore the alias and return
     * the current credential.
     */
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<Principal>?, engine: SSLEngine?): String =
        "fspms"

    override fun getCertificateChain(alias: String?): Array<X509Certificate> =
        credential.certificateChain

    override fun getPrivateKey(alias: String?): PrivateKey =
        credential.privateKey
  }

}
