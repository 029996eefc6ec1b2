/*
 * Records issued certificates in the issued_certificates table and reads back the ones to trust.
 * Each row keeps the serial, subject, credential type id, issue and expiry times in epoch millis,
 * a revoked flag and the DER body. getTrusted parses the bodies back with an X.509 factory.
 * Revocation and CA retirement are bulk updates by type, and every public method runs in a Spring
 * transaction.
 */
package com.telteno.fspms.https;

import com.telteno.common.lang.ThrowableUtils;
import com.telteno.fspms.db.DbOperations;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.List;
import java.util.function.Function;

import javax.inject.Inject;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class CertificateRepository {
    /**
     * One shared factory parses every stored body; a failure to create it for the standard X.509
     * type is treated as unexpected.
     */
    private static final CertificateFactory CERTIFICATE_FACTORY = ThrowableUtils.exceptionNotExpected(
            () -> CertificateFactory.getInstance("X.509"));

    private final Clock clock;
    private final DbOperations dbOperations;
    private final Function<byte[], X509Certificate> bytesToCertificate;

    @Inject
    public CertificateRepository(final Clock clock, final DbOperations dbOperations) {
        this(clock, dbOperations, bytes -> ThrowableUtils.exceptionNotExpected(() ->
                (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(new ByteArrayInputStream(bytes))));
    }

    /**
     * Lets tests substitute the byte-to-certificate parsing.
     */
    @VisibleForTesting
    CertificateRepository(final Clock clock,
                          final DbOperations dbOperations,
                          final Function<byte[], X509Certificate> bytesToCertificate) {
        this.clock = clock;
        this.dbOperations = dbOperations;
        this.bytesToCertificate = bytesToCertificate;
    }

    /**
     * Takes the issue time from the injected clock and always inserts revoked as false; an
     * encoding failure is rethrown unchecked.
     */
    public void add(final FspmsCredentialType type,
                    final String authorizedBy,
                    final X509Certificate certificate) {
        try {
            dbOperations.update("INSERT INTO issued_certificates " +
                            "(serial, subject, type, issued_on, authorized_by, valid_until, revoked, body) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    certificate.getSerialNumber().longValue(),
                    certificate.getSubjectX500Principal().getName(),
                    type.getId(),
                    clock.millis(),
                    authorizedBy,
                    certificate.getNotAfter().getTime(),
                    false,
                    certificate.getEncoded());
        } catch (final CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when a row holds the certificate's serial; only the serial is compared, not the
     * body.
     */
    public boolean isCertificateStored(final X509Certificate certificate) {
        try {
            dbOperations.queryForObject("SELECT serial FROM issued_certificates WHERE serial = ?",
                    Long.class,
                    certificate.getSerialNumber().longValue());
            return true;
        } catch (EmptyResultDataAccessException e) {
            return false;
        }
    }

    /**
     * Returns unrevoked CA, OLD_CA and TLS certificates not yet expired at the clock's current
     * millis, ordered by descending type id.
     */
    public List<X509Certificate> getTrusted() {
        return dbOperations.query("SELECT body FROM issued_certificates " +
                        "WHERE revoked = FALSE AND type IN (?, ?, ?) AND valid_until >= ? " +
                        "ORDER BY type DESC",
                (rs, rowNum) -> bytesToCertificate.apply(rs.getBytes(1)),
                FspmsCredentialType.CA.getId(),
                FspmsCredentialType.OLD_CA.getId(),
                FspmsCredentialType.TLS.getId(),
                clock.millis());
    }

    /**
     * Flags every unrevoked row of that type; rows already revoked are left untouched.
     */
    public void revokeAllUsedAs(final FspmsCredentialType type) {
        dbOperations.update("UPDATE issued_certificates SET revoked = TRUE WHERE revoked = FALSE AND type = ?",
                type.getId());
    }

    /**
     * Moves active CA rows to OLD_CA, so getTrusted keeps returning them until they expire or are
     * revoked, and revokeAllUsedAs(CA) no longer reaches them.
     */
    public void retireCa() {
        dbOperations.update("UPDATE issued_certificates SET type = ? WHERE revoked = FALSE AND type = ?",
                FspmsCredentialType.OLD_CA.getId(),
                FspmsCredentialType.CA.getId());
    }
}
