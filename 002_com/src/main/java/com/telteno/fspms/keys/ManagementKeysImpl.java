/*
 * Keeps one DSA management key pair in the management_keys table, with one row for the public key
 * and one for the private key, told apart by the public column. The constructor fills an empty
 * table at once, so later reads and setKeyPair find both rows. The private key is read back from
 * PKCS#8 bytes. The public key is served after its header is rewritten to an older algorithm OID
 * layout.
 */
package com.telteno.fspms.keys;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.security.SecurityUtils;
import com.telteno.commons.java.spring.transaction.LoggingTransactionCallback;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.db.DbOperations;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class ManagementKeysImpl implements ManagementKeys {
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DbOperations dbOperations;
    private final ManagementKeysGenerator keysGenerator;
    /**
     * Returned unchanged by isPublicKeyDownloadingForbidden; it is fixed at construction.
     */
    private final boolean publicKeyDownloadingForbidden;

    @Inject
    public ManagementKeysImpl(final DbOperations dbOperations, final ManagementKeysGenerator keysGenerator, //
            final boolean publicKeyDownloadingForbidden) {
        this.dbOperations = dbOperations;
        this.keysGenerator = keysGenerator;
        this.publicKeyDownloadingForbidden = publicKeyDownloadingForbidden;
        // Runs at construction, so the table holds a key pair before any getter or setKeyPair
        // call.
        generateKeysIfNeeded();
    }

    @Override
    public void generateKeysIfNeeded() {
        dbOperations.getTransactionOperations().execute(
                new LoggingTransactionCallback(logger, "initializing management keys", new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(final TransactionStatus status) {
                        // Keys are generated only when the table has no rows, so existing keys are
                        // never replaced here.
                        if (dbOperations.isTableEmpty("management_keys")) {
                            final KeyPair keyPair = keysGenerator.generateKeyPair();
                            dbOperations.batchUpdate("INSERT INTO management_keys (public, key_bytes) VALUES (?, ?)", Arrays.asList( //
                                    new Object[] { Boolean.TRUE, keyPair.getPublic().getEncoded() }, //
                                    new Object[] { Boolean.FALSE, keyPair.getPrivate().getEncoded() }));
                        }
                    }
                }));
    }

    @Override
    public byte[] getPublicKey() {
        // Reads the row flagged public and rewrites its header before returning it.
        return convertToOldPublicKeyFormat(getKeyBytes(Boolean.TRUE));
    }

    @Override
    public PrivateKey getPrivateKey() {
        final KeyFactory keyFactory = SecurityUtils.getStandardKeyFactory(SecurityUtils.SignatureAlgorithm.DSA);
        try {
            // Decodes the stored private-key bytes as PKCS#8, and wraps a spec failure in an
            // unchecked exception.
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(getKeyBytes(Boolean.FALSE)));
        } catch (final InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] getKeyBytes(final Boolean publicKey) {
        return dbOperations.queryForObject("SELECT key_bytes FROM management_keys WHERE public = ?", new SingleColumnRowMapper<byte[]>(), publicKey);
    }

    private byte[] convertToOldPublicKeyFormat(final byte[] encodedPublicKey) {
        final byte[] publicKeyBegin11 = new byte[] { // old key header up to and including the algorithm OID
        0x30, (byte) 0x82, 0x01, (byte) 0xB6, 0x30, (byte) 0x82, 0x01, 0x2A, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x0C //
                };

        // Bytes before index 8 are not compared; the old OID header is matched from index 8 to the
        // end of the template.
        int i = 8;
        final int oidLengthIndex = i + 1;
        // The template is 15 bytes long and oidLengthIndex is 9, so the old OID content is 15 - 9
        // - 1 = 5 bytes.
        final int oidLength11 = publicKeyBegin11.length - oidLengthIndex - 1;
        final int lengthField1Index = 2;
        final int lengthField2Index = 6;

        // i stops at the first byte that differs, or reaches the template length when all bytes
        // match.
        for (; i < publicKeyBegin11.length; i++) {
            if (encodedPublicKey[i] != publicKeyBegin11[i]) {
                break;
            }
        }
        if (i < publicKeyBegin11.length) {
            // algorithm OID differs from the old one, replace it
            final int oidLength = encodedPublicKey[oidLengthIndex];
            // For example, a stored OID of 7 bytes gives lengthDiff 2, so the result is 2 bytes
            // shorter than the input; a shorter OID gives a negative diff and a longer result.
            final int lengthDiff = oidLength - oidLength11;
            final byte[] newEncoded = new byte[encodedPublicKey.length - lengthDiff];
            System.arraycopy(publicKeyBegin11, 0, newEncoded, 0, publicKeyBegin11.length);
            // The tail after the stored OID starts at 9 + oidLength + 1 and lands right after the
            // 5-byte template OID, at index 15.
            System.arraycopy(encodedPublicKey, oidLengthIndex + oidLength + 1, newEncoded, oidLengthIndex + oidLength11 + 1, encodedPublicKey.length
                    - (oidLengthIndex + oidLength + 1));
            // now correct corresponding lengths
            byte b1 = encodedPublicKey[lengthField1Index];
            byte b2 = encodedPublicKey[lengthField1Index + 1];
            // Each length field is two big-endian bytes and shrinks by lengthDiff; for example
            // bytes 0x01, 0x00 give 256, minus 2 is 254, written back as 0x00, 0xFE.
            int length = ((b1 & 0x000000FF) << 8 | (b2 & 0x000000FF)) - lengthDiff;
            b1 = (byte) ((length & 0x0000FF00) >>> 8);
            b2 = (byte) (length & 0x000000FF);
            newEncoded[lengthField1Index] = b1;
            newEncoded[lengthField1Index + 1] = b2;
            b1 = encodedPublicKey[lengthField2Index];
            b2 = encodedPublicKey[lengthField2Index + 1];
            length = ((b1 & 0x000000FF) << 8 | (b2 & 0x000000FF)) - lengthDiff;
            b1 = (byte) ((length & 0x0000FF00) >>> 8);
            b2 = (byte) (length & 0x000000FF);
            newEncoded[lengthField2Index] = b1;
            newEncoded[lengthField2Index + 1] = b2;
            return newEncoded;
        }
        // key already uses the old algorithm OID
        return encodedPublicKey;
    }

    /**
     * Overwrites both existing rows in one transaction; UPDATE adds no rows, so it relies on the
     * rows the constructor created.
     */
    public void setKeyPair(final KeyPair keyPair) {
        dbOperations.getTransactionOperations().execute(new LoggingTransactionCallback(logger, "replacing management keys", new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(final TransactionStatus status) {
                dbOperations.batchUpdate("UPDATE management_keys SET key_bytes = ? WHERE public = ?", Arrays.asList( //
                        new Object[] { keyPair.getPublic().getEncoded(), Boolean.TRUE }, //
                        new Object[] { keyPair.getPrivate().getEncoded(), Boolean.FALSE }));
            }
        }));
    }

    @Override
    public boolean isPublicKeyDownloadingForbidden() {
        return publicKeyDownloadingForbidden;
    }

}
