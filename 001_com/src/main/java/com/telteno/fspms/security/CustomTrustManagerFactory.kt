/*
 * Netty trust manager factory that ignores key store and parameter initialisation and always
 * returns the single trust manager it was constructed with.
 */
package com.telteno.fspms.security

import io.netty.handler.ssl.util.SimpleTrustManagerFactory
import java.security.KeyStore
import javax.net.ssl.ManagerFactoryParameters
import javax.net.ssl.TrustManager

class CustomTrustManagerFactory(private val trustManager: TrustManager) : SimpleTrustManagerFactory() {
	override fun engineInit(keyStore: KeyStore) = Unit

	override fun engineInit(managerFactoryParameters: ManagerFactoryParameters) = Unit

	override fun engineGetTrustManagers() = arrayOf(trustManager)
}
