package com.telteno.fspms.db.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * The secure storage file ("sdata" in the secureDataPath or dataPath directory) as the migration
 * steps see it: {"records": [entry, ...]} encrypted with AES/CBC (zero IV) under the SHA-256 of
 * the root domain's private key, stored as Base64 text by older versions and as raw bytes since
 * ReencodeSecureStorageWithoutBase64.
 */
final class LegacySecureStorage {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LegacySecureStorage() {
    }

    /**
     * The storage file, which need not exist; null when neither data path property is set.
     */
    static File file() {
        // secureDataPath wins when both properties are set.
        String path = System.getProperty("secureDataPath", System.getProperty("dataPath"));
        return path != null ? new File(path, "sdata") : null;
    }

    /**
     * The bytes that the Base64 text content stands for, or null when the content is not Base64
     * (raw cipher text).
     */
    static byte[] decodeBase64(byte[] content) {
        // ISO-8859-1 maps every byte to one char, so no byte is lost or rejected before decoding.
        try {
            // Line breaks are dropped; any other byte outside the Base64 alphabet, as cipher text
            // almost surely has, makes the strict decoder fail.
            return Base64.getDecoder().decode(new String(content, StandardCharsets.ISO_8859_1).replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encoded private key of the root domain, which the storage key is derived from.
     */
    static byte[] rootPrivateKey(JdbcOperations jdbcOperations) {
        // MIN(id) picks a single root when several top-level domain nodes exist; only the first
        // key row is used.
        List<byte[]> keys = jdbcOperations.query(
                "SELECT key_bytes FROM management_keys WHERE public = FALSE AND domain_id ="
                        + " (SELECT MIN(id) FROM domain_tree WHERE parent_id IS NULL AND node_type = 'DOM')",
                (rs, i) -> rs.getBytes(1));
        // No key, no storage key: fail before anything is read or written.
        if (keys.isEmpty()) {
            throw new IllegalStateException("The root domain has no private key");
        }
        return keys.get(0);
    }

    /**
     * The entries of the file; none when it does not exist.
     */
    static List<Map<String, Object>> readEntries(File file, byte[] privateKey) {
        // A mutable empty list, so a caller can add entries and writeEntries then creates the
        // file.
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try {
            byte[] content = FileUtils.readFileToByteArray(file);
            byte[] decoded = decodeBase64(content);
            // Accepts both stored forms: Base64 text is decoded first, anything else is taken as
            // cipher text.
            byte[] json = cipher(Cipher.DECRYPT_MODE, privateKey).doFinal(decoded != null ? decoded : content);
            Map<String, List<Map<String, Object>>> storage = MAPPER.readValue(json,
                    new TypeReference<Map<String, List<Map<String, Object>>>>() {
                    });
            // A missing "records" key reads as no entries; the copy lets callers add to the list.
            return new ArrayList<>(storage.getOrDefault("records", Collections.emptyList()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt " + file, e);
        }
    }

    /**
     * Writes the entries in the Base64 form of the older versions.
     */
    static void writeEntries(File file, byte[] privateKey, List<Map<String, Object>> entries) {
        try {
            // The same {"records": [...]} shape that readEntries expects.
            byte[] json = MAPPER.writeValueAsBytes(Collections.singletonMap("records", entries));
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, privateKey).doFinal(json);
            // Always the Base64 form, even over a raw file, so ReencodeSecureStorageWithoutBase64
            // can convert it.
            FileUtils.writeByteArrayToFile(file, Base64.getEncoder().encode(encrypted));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt " + file, e);
        }
    }

    private static Cipher cipher(int mode, byte[] privateKey) throws GeneralSecurityException {
        // SHA-256 yields 32 bytes, an AES-256 key, whatever length the encoded private key has.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(privateKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Encryption and decryption must use the same 16-byte IV, one AES block, for the file to
        // round-trip.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
