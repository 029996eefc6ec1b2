/*
 * Records the CA and RA certificates from a JKS keystore in issued_certificates. The keystore path
 * comes from the caKeystore system property. Without that property, or when the file does not
 * exist, nothing is done. Each of three aliases is stored with its own type code, and an alias
 * absent from the keystore is skipped.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.db.init.AbstractJdbcRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.springframework.jdbc.core.JdbcOperations;

public class ImportIssuedCerts extends AbstractJdbcRunnable {

    @Override
    public void run(JdbcOperations jdbcOperations) {
        try {
            String caKeyStorePathStr = System.getProperty("caKeystore");

            if (caKeyStorePathStr == null) {
                return;
            }

            Path caKeyStorePath = Paths.get(caKeyStorePathStr);

            if (Files.notExists(caKeyStorePath)) {
                return;
            }

            KeyStore caKeyStore = KeyStore.getInstance("JKS");
            caKeyStore.load(new ByteArrayInputStream(Files.readAllBytes(caKeyStorePath)), "<KEYSTORE_PASSWORD>".toCharArray());

            importCert(caKeyStore, jdbcOperations, "fspm-ca", "CA");
            importCert(caKeyStore, jdbcOperations, "fspm-ra-signing", "RA_S");
            importCert(caKeyStore, jdbcOperations, "fspm-ra-encryption", "RA_E");

        } catch (GeneralSecurityException | IOException e) {
            // Checked keystore and I/O failures propagate out of run as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    private void importCert(KeyStore caKeyStore, JdbcOperations jdbcOperations, String alias, String dbId) throws CertificateEncodingException, KeyStoreException {
        X509Certificate certificate = (X509Certificate) caKeyStore.getCertificate(alias);
        if (certificate != null) {

            // serial uses BigInteger.longValue(), which keeps only its low 64 bits. issued_on is
            // the import time and valid_until the notAfter time, both in epoch milliseconds. body
            // holds the DER encoding.
            jdbcOperations.update("INSERT INTO issued_certificates (serial, subject, type, issued_on, authorized_by, valid_until, revoked, body) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    certificate.getSerialNumber().longValue(),
                    certificate.getSubjectX500Principal().getName(),
                    dbId,
                    System.currentTimeMillis(),
                    "user=fspms",
                    certificate.getNotAfter().getTime(),
                    false,
                    certificate.getEncoded());
        }
    }
}
