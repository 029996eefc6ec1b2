package com.telteno.common.security

import com.telteno.common.lang.ThrowableConsumer
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.KeyStore

/**
 * A PKCS #12 key store file with its password. A missing file reads as an empty key store.
 */
class KeyStoreSpec(private val path: Path, private val password: CharArray) {

    /**
     * Serializes transactions made through this instance; other instances for the same path have
     * their own lock.
     */
    private val lock = Any()

    fun loadKeyStore(): KeyStore = try {
        KeyStore.getInstance(KEY_STORE_TYPE).apply {
            if (Files.exists(path)) {
                Files.newInputStream(path).use { load(it, password) }
            } else {
                // A null stream creates an empty key store, so the first transaction starts from
                // nothing.
                load(null, password)
            }
        }
    } catch (e: IOException) {
        throw UncheckedIOException("Cannot load key store $path", e)
    } catch (e: GeneralSecurityException) {
        throw IllegalStateException("Cannot load key store $path", e)
    }

    /**
     * Applies the action to a fresh copy of the key store and writes it back; the file is
     * replaced only when both succeed. Returns the changed key store.
     */
    fun doInTransaction(action: ThrowableConsumer<KeyStore, GeneralSecurityException>): KeyStore = synchronized(lock) {
        val keyStore = loadKeyStore()
        try {
            // If the action throws, the file is left untouched.
            action.accept(keyStore)
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // The temporary file is created in the target directory so that the atomic move stays
            // on one file system.
            val temporary = Files.createTempFile(path.toAbsolutePath().parent, path.fileName.toString(), ".tmp")
            try {
                Files.newOutputStream(temporary).use { keyStore.store(it, password) }
                // ATOMIC_MOVE means readers see the old file or the new one, never a partial
                // write; where atomic moves are not supported it fails instead of copying.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move the file is gone and this does nothing; after a failure
                // it removes the leftover.
                Files.deleteIfExists(temporary)
            }
        } catch (e: IOException) {
            throw UncheckedIOException("Cannot store key store $path", e)
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("Cannot update key store $path", e)
        }
        keyStore
    }

    private companion object {
        const val KEY_STORE_TYPE = "PKCS12"
    }
}
