/*
 * Keeps all entries in one encrypted file, sdata, in the secure data directory. Each operation
 * reads the whole file and decrypts it with AES/CBC under a key hashed by SHA-256 from the root
 * domain's private key. It then parses the JSON into a StorageContent, changes it, and encrypts
 * and writes all of it back. Public operations are synchronized, so each read-modify-write runs
 * alone on this instance. A key pair update for the root domain re-encrypts the file from the old
 * key to the new one, so that later loads with the new key succeed.
 */
package com.telteno.fspms.service.storage;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.telteno.common.io.IOUtils;
import com.telteno.common.util.NotFoundException;
import com.telteno.fspms.api.domain.DomainTree;
import com.telteno.fspms.api.keys.ManagementKeys;
import com.telteno.fspms.keys.KeyPairUpdatedEvent;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

import static com.telteno.common.json.util.JsonUtils.fromJson;
import static com.telteno.common.json.util.JsonUtils.toJson;
import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.security.DigestAlgorithm.SHA256;
import static com.telteno.common.security.SecurityUtils.getStandardMessageDigest;
import static com.telteno.fspms.auth.AuthUtils.getAsSystemUser;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stores entries as a JSON list in a file encrypted with AES, using a key derived (SHA-256)
 * from the root domain's private key.
 */
@Component
public class FileBasedSecureStorage implements SecureStorage, ApplicationListener<KeyPairUpdatedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(thisClass());

    /**
     * A fixed 16-byte IV, matching the AES block size, is shared by encryption and decryption, so
     * the file holds only ciphertext.
     */
    private static final IvParameterSpec NULL_IV = new IvParameterSpec(new byte[16]);

    private final File secureDataPath;
    private final File file;

    private final ManagementKeys managementKeys;
    private final DomainTree domainTree;

    /**
     * The directory comes from the secureDataPath system property, falling back to dataPath; it is
     * created here and again before each write.
     */
    public FileBasedSecureStorage(ManagementKeys managementKeys, DomainTree domainTree,
                                  @Value("#{systemProperties['secureDataPath'] ?: systemProperties['dataPath']}") File secureDataPath) {
        this.managementKeys = managementKeys;
        this.domainTree = domainTree;
        this.secureDataPath = secureDataPath;
        this.file = new File(secureDataPath, "sdata");

        secureDataPath.mkdirs();
    }

    @Override
    public synchronized void saveOrUpdate(Map<String, Object> entry) {
        Objects.requireNonNull(entry);
        StorageContent storageContent = loadStorageQuietly();
        // Removing any entry with the same ID before adding makes this an upsert. An entry without
        // a String ID fails with NullPointerException inside remove before anything is written.
        storageContent.remove(CredentialParameters.getParameter(CredentialParameters.ID, entry));
        storageContent.add(entry);
        // Write failures surface as IllegalStateException, while load failures fall back to an
        // empty store. So if the file could not be decrypted, it has already been renamed aside,
        // and this write starts a new file holding only this entry.
        writeStorageQuietly(storageContent);
    }

    @Override
    public synchronized Map<String, Object> getEntry(String entryId) throws NotFoundException {
        Objects.requireNonNull(entryId);
        StorageContent storageContent = loadStorageQuietly();
        Map<String, Object> result = storageContent.getEntry(entryId);
        if (result == null) {
            throw new NotFoundException("There is no entry with id: " + entryId);
        }
        return result;
    }

    /**
     * The file is rewritten only after an entry was actually removed; an unknown ID leaves it
     * untouched.
     */
    @Override
    public synchronized void removeEntry(String entryId) throws NotFoundException {
        Objects.requireNonNull(entryId);
        StorageContent storageContent = loadStorageQuietly();
        if (!storageContent.remove(entryId)) {
            throw new NotFoundException("There is no entry with id: " + entryId);
        }
        writeStorageQuietly(storageContent);
    }

    /**
     * The plaintext is re-encrypted without parsing it. Nothing is thrown: a missing file logs a
     * warning and any other failure logs an error. If the old key cannot decrypt, the file stays
     * under its old encryption, and later loads with the new key will treat it as corrupted.
     */
    @Override
    public synchronized void changeEncryptionKey(PrivateKey oldKey, PrivateKey newKey) {
        try {
            String decryptedFileContent = readFromFileAndDecrypt(oldKey);
            encryptAndWriteToFile(decryptedFileContent, newKey);
        } catch (FileNotFoundException e) {
            logger.warn("File=\"" + file.getPath() + "\" does not exist.");
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Cannot update secured storage file to conform new keys. File=\"" + file.getPath() + "\"", e);
        }
    }

    @Override
    public void onApplicationEvent(KeyPairUpdatedEvent event) {
        // Other domains' key updates are ignored, because only the root domain's private key
        // derives the file key.
        if (event.getDomainId() == domainTree.getRootDomainId()) {
            changeEncryptionKey(event.getOldPrivateKey(), event.getNewPrivateKey());
        }
    }


    /**
     * Every failure path returns an empty StorageContent. Parse and decrypt failures first rename
     * the file aside so a following write does not overwrite it, while a plain read error keeps it
     * in place.
     */
    private StorageContent loadStorageQuietly() {
        try {
            String decryptedFileContent = readFromFileAndDecrypt(getPrivateKey());
            return fromJson(decryptedFileContent, StorageContent.class);
        } catch (FileNotFoundException e) {
            logger.warn("File=\"" + file.getPath() + "\" does not exist. It will be created after first write.");
        } catch (JsonParseException | JsonMappingException e) {
            logger.warn("File=\"" + file.getPath() + "\" is not valid json.", e);
            backupCorrupted();
        } catch (GeneralSecurityException e) {
            logger.warn("File=\"" + file.getPath() + "\" exists, but it cannot be decrypted.", e);
            backupCorrupted();
        } catch (IOException e) {
            logger.error("File=\"" + file.getPath() + "\" cannot be read.", e);
        }
        return new StorageContent();
    }

    private void backupCorrupted() {
        try {
            // Prefixes the file name with the current time down to the second and keeps the file
            // in the same directory. A failed rename is only logged, leaving the file where it
            // was.
            String oldFileName = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss_").format(new Date()) + file.getName();
            IOUtils.rename(file, new File(secureDataPath, oldFileName), false);
        } catch (IOException e) {
            logger.error("Cannot backup secure storage file. File=\"" + file.getPath() + "\"", e);
        }
    }

    private void writeStorageQuietly(StorageContent storageContent) {
        try {
            encryptAndWriteToFile(toJson(storageContent), getPrivateKey());
        } catch (IOException | GeneralSecurityException e) {
            logger.error("Cannot write to secure storage file. File=\"" + file.getPath() + "\"", e);
            throw new IllegalStateException("Cannot write to secure storage file. File=\"" + file.getPath() + "\"", e);
        }
    }

    /**
     * Package-visible so tests can write content under a chosen key, bypassing the root key
     * lookup.
     */
    @VisibleForTesting
    void encryptAndWriteToFile(String plainContent, PrivateKey privateKey) throws IOException, GeneralSecurityException {
        writeToFile(encrypt(plainContent, privateKey.getEncoded()));
    }

    private void writeToFile(byte[] fileContent) throws IOException {
        // Creating the directory again covers its removal after construction.
        secureDataPath.mkdirs();
        FileUtils.writeByteArrayToFile(file, fileContent);
    }

    private String readFromFileAndDecrypt(PrivateKey privateKey) throws IOException, GeneralSecurityException {
        return decrypt(FileUtils.readFileToByteArray(file), privateKey.getEncoded());
    }


    private String decrypt(byte[] fileContent, byte[] privateKeyBytes) throws GeneralSecurityException {
        SecretKey secretKey = createSecretKey(privateKeyBytes);
        byte[] decryptedFileContent = decryptedFileContent(secretKey, fileContent);
        return new String(decryptedFileContent, UTF_8);
    }

    private byte[] encrypt(String fileContent, byte[] privateKeyBytes) throws GeneralSecurityException {
        SecretKey secretKey = createSecretKey(privateKeyBytes);
        return encryptFileContent(secretKey, fileContent.getBytes(UTF_8));
    }

    /**
     * A SHA-256 digest is 32 bytes, so the AES key is always 256 bits whatever the private key's
     * encoded length. The same private key always yields the same AES key, which lets a later load
     * decrypt what an earlier write stored.
     */
    private SecretKey createSecretKey(byte[] privateKeyBytes) {
        MessageDigest sha = getStandardMessageDigest(SHA256);
        sha.update(privateKeyBytes);
        return new SecretKeySpec(sha.digest(), "AES");
    }

    private byte[] encryptFileContent(SecretKey secretKey, byte[] fileContent) throws GeneralSecurityException {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(fileContent);
    }

    private byte[] decryptedFileContent(SecretKey secretKey, byte[] fileContent) throws GeneralSecurityException {
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(fileContent);
    }

    private Cipher getCipher(int mode, SecretKey secretKey) {
        try {
            // Checked setup exceptions become RuntimeException, so callers see only
            // GeneralSecurityException from doFinal, such as a padding failure when the key does
            // not match the file.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, secretKey, NULL_IV);
            return cipher;
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looked up as the system user on every load and write, so the key in effect after a root key
     * update is used without any caching here.
     */
    private PrivateKey getPrivateKey() {
        return getAsSystemUser(() -> managementKeys.getPrivateKey(domainTree.getRootDomainId()));
    }
}
