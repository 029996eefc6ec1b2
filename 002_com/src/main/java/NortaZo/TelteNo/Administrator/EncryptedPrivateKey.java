package NortaZo.TelteNo.Administrator;

import com.telteno.common.security.KeyLoadingException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The administrator's DSA private key, stored passphrase-encrypted as a PKCS#8
 * EncryptedPrivateKeyInfo, in DER or in PEM ("-----BEGIN ENCRYPTED PRIVATE KEY-----").
 */
public final class EncryptedPrivateKey {

    private static final String PEM_BEGIN = "-----BEGIN ENCRYPTED PRIVATE KEY-----";
    private static final String PEM_END = "-----END ENCRYPTED PRIVATE KEY-----";

    private final EncryptedPrivateKeyInfo keyInfo;

    private EncryptedPrivateKey(EncryptedPrivateKeyInfo keyInfo) {
        this.keyInfo = keyInfo;
    }

    public static EncryptedPrivateKey loadEncryptedPrivateKey(File file) throws KeyLoadingException {
        try {
            return new EncryptedPrivateKey(new EncryptedPrivateKeyInfo(decodePem(Files.readAllBytes(file.toPath()))));
        } catch (IOException | IllegalArgumentException e) {
            throw new KeyLoadingException("Cannot load encrypted private key from " + file, e);
        }
    }

    /**
     * @throws InvalidFormatException when the decrypted data is not a DSA private key
     * @throws InvalidPassphraseException when the passphrase does not decrypt the key
     */
    public PrivateKey getPrivateKey(char[] passphrase) throws InvalidFormatException, InvalidPassphraseException {
        PKCS8EncodedKeySpec keySpec;
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyInfo.getAlgName());
            Cipher cipher = Cipher.getInstance(keyInfo.getAlgName());
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new PBEKeySpec(passphrase)),
                    keyInfo.getAlgParameters());
            keySpec = keyInfo.getKeySpec(cipher);
        } catch (InvalidKeySpecException e) {
            throw new InvalidPassphraseException("Invalid passphrase", e);
        } catch (GeneralSecurityException e) {
            throw new InvalidFormatException("Unsupported private key encryption " + keyInfo.getAlgName(), e);
        }
        try {
            return KeyFactory.getInstance("DSA").generatePrivate(keySpec);
        } catch (GeneralSecurityException e) {
            throw new InvalidFormatException("Not a DSA private key", e);
        }
    }

    private static byte[] decodePem(byte[] content) {
        String text = new String(content, StandardCharsets.US_ASCII);
        int begin = text.indexOf(PEM_BEGIN);
        if (begin < 0) {
            return content;
        }
        int end = text.indexOf(PEM_END, begin);
        String base64 = text.substring(begin + PEM_BEGIN.length(), end < 0 ? text.length() : end);
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Thrown when the key data cannot be turned into a private key.
     */
    public static final class InvalidFormatException extends Exception {
        private static final long serialVersionUID = 2146925839207351437L;

        InvalidFormatException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
