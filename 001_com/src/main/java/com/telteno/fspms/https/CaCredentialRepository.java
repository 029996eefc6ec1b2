/*
 * Keeps CA credentials in a keystore file whose path comes from the caKeystore system property. At
 * construction it checks whether the CA entry exists only in the TLS keystore and, if so, moves
 * the CA and both RA entries across: it copies them into this store first and deletes them from
 * the TLS store afterwards.
 */
package com.telteno.fspms.https;

import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.springframework.stereotype.Repository;

@Repository
public class CaCredentialRepository extends CredentialRepository {
    public CaCredentialRepository(final TlsCredentialRepository tlsCredentialRepository) {
        super(Paths.get(System.getProperty("caKeystore")));
        migrateCaCertsIfNeeded(tlsCredentialRepository);
    }

    /**
     * Runs only when this store lacks a CA entry and the TLS store has one, so a later start that
     * finds the CA here skips the move.
     */
    private void migrateCaCertsIfNeeded(final TlsCredentialRepository tlsCredentialRepository) {
       if (!isCredentialPresent(FspmsCredentialType.CA) && tlsCredentialRepository.isCredentialPresent(FspmsCredentialType.CA)) {
            final KeyStore tlsKeyStore = tlsCredentialRepository.getKeyStore();
            doInKeyStoreTransaction(keyStore -> {
                copyCredential(tlsKeyStore, keyStore, FspmsCredentialType.CA);
                copyCredential(tlsKeyStore, keyStore, FspmsCredentialType.RA_ENCRYPTION);
                copyCredential(tlsKeyStore, keyStore, FspmsCredentialType.RA_SIGNING);
            });

            tlsCredentialRepository.doInKeyStoreTransaction(keyStore -> {
                keyStore.deleteEntry(FspmsCredentialType.CA.getAlias());
                keyStore.deleteEntry(FspmsCredentialType.RA_ENCRYPTION.getAlias());
                keyStore.deleteEntry(FspmsCredentialType.RA_SIGNING.getAlias());
            });
       }
    }

    /**
     * Re-creates a key entry under the same alias and key password, with the source's key and
     * certificate chain.
     */
    private void copyCredential(final KeyStore sourceKeyStore,
                                final KeyStore destKeyStore,
                                final FspmsCredentialType credentialType) throws GeneralSecurityException {
        destKeyStore.setKeyEntry(credentialType.getAlias(),
                sourceKeyStore.getKey(credentialType.getAlias(), credentialType.getKeyPassword()),
                credentialType.getKeyPassword(),
                sourceKeyStore.getCertificateChain(credentialType.getAlias()));
    }
}
