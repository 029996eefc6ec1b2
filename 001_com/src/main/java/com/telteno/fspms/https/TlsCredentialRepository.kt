/*
 * Credential repository for the TLS key store, whose path defaults to the tlsKeystore system
 * property.
 */
package com.telteno.fspms.https

import java.nio.file.Path
import java.nio.file.Paths
import org.springframework.stereotype.Repository

@Repository
open class TlsCredentialRepository(
    keyStorePath: Path = Paths.get(System.getProperty("tlsKeystore"))
) : CredentialRepository(keyStorePath)
