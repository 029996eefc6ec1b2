/*
 * Gets JCA digests, signatures, key pair generators and key factories for this package's enums,
 * and reads public keys. Each getter turns NoSuchAlgorithmException into IllegalStateException.
 * decodePublicKey checks the first bytes with isSerialized and then either deserializes through
 * the class filter or decodes X.509 bytes with the key factory; it checks the key algorithm on
 * both paths. loadPublicKey feeds it bytes from a file or a Spring resource, and
 * convertToOldPublicKeyFormat goes the other way for DSA keys. keysMatch pairs keys by signing and
 * verifying random data.
 */
package com.telteno.common.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.springframework.core.io.Resource;

/**
 * Access to the standard JCA algorithms and to management key files.
 *
 * <p>Public key files ("admin.pub" and the like) use the old format: the key written with Java
 * object serialization. Keys are otherwise kept in their X.509 encoding; reading accepts both.
 */
public final class SecurityUtils {

    /**
     * The digest algorithms under their former nested name.
     */
    public static final class DigestAlgorithm {
        /**
         * Each constant is the same instance as the top-level enum constant, so == and switch
         * treat both names alike.
         */
        public static final com.telteno.common.security.DigestAlgorithm MD5 = com.telteno.common.security.DigestAlgorithm.MD5;
        public static final com.telteno.common.security.DigestAlgorithm SHA1 = com.telteno.common.security.DigestAlgorithm.SHA1;
        public static final com.telteno.common.security.DigestAlgorithm SHA256 = com.telteno.common.security.DigestAlgorithm.SHA256;
        public static final com.telteno.common.security.DigestAlgorithm SHA512 = com.telteno.common.security.DigestAlgorithm.SHA512;

        private DigestAlgorithm() {
        }
    }

    /**
     * The signature algorithms under their former nested name.
     */
    public static final class SignatureAlgorithm {
        /**
         * These are the top-level SignatureAlgorithm instances; DSA signs as SHA1withDSA and RSA
         * as SHA256withRSA through getStandardSignatureName.
         */
        public static final com.telteno.common.security.SignatureAlgorithm DSA = com.telteno.common.security.SignatureAlgorithm.DSA;
        public static final com.telteno.common.security.SignatureAlgorithm RSA = com.telteno.common.security.SignatureAlgorithm.RSA;

        private SignatureAlgorithm() {
        }
    }

    /**
     * The first two bytes of a Java serialization stream; isSerialized folds the input's first two
     * bytes into a short, so both sides of the comparison carry the same sign (0xACED is negative
     * as a short).
     */
    private static final short SERIALIZATION_MAGIC = (short) 0xACED;
    /**
     * Allow-list for deserializing key files: only the listed key classes, KeyRep with its Type,
     * and Enum pass. The object graph may be at most 5 deep, with at most 50 references and 65536
     * bytes, and the trailing !* rejects every other class. DSAPublicKey* is a prefix pattern that
     * matches any class whose name starts with it.
     */
    private static final ObjectInputFilter KEY_FILTER = ObjectInputFilter.Config.createFilter(
            "java.security.KeyRep;java.security.KeyRep$Type;java.lang.Enum;"
                    + "sun.security.provider.DSAPublicKey*;sun.security.rsa.RSAPublicKeyImpl;sun.security.x509.X509Key;"
                    + "maxdepth=5;maxrefs=50;maxbytes=65536;!*");

    private SecurityUtils() {
    }

    /**
     * Returns a new MessageDigest on each call; a missing algorithm means the platform lacks it,
     * so the exception is unchecked.
     */
    public static MessageDigest getStandardMessageDigest(final com.telteno.common.security.DigestAlgorithm algorithm) {
        try {
            return MessageDigest.getInstance(algorithm.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The name comes from SignatureAlgorithm, e.g. RSA gives SHA256withRSA. The Signature is
     * returned uninitialized, so the caller must call initSign or initVerify first.
     */
    public static Signature getStandardSignature(final com.telteno.common.security.SignatureAlgorithm algorithm) {
        try {
            return Signature.getInstance(algorithm.getStandardSignatureName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the bare key algorithm name, e.g. DSA, not the signature name; the same holds for the
     * key factory below.
     */
    public static KeyPairGenerator getStandardKeyPairGenerator(final com.telteno.common.security.SignatureAlgorithm algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static KeyFactory getStandardKeyFactory(final com.telteno.common.security.SignatureAlgorithm algorithm) {
        try {
            return KeyFactory.getInstance(algorithm.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a public key given either in the old key file format or X.509 encoded.
     */
    public static PublicKey decodePublicKey(final com.telteno.common.security.SignatureAlgorithm algorithm, final byte[] keyBytes)
            throws InvalidKeySpecException {
        // The serialized path ignores the requested algorithm, so the check below is what rejects,
        // say, an RSA key read from a file requested as DSA.
        final PublicKey key = isSerialized(keyBytes)
                ? deserializePublicKey(keyBytes)
                : getStandardKeyFactory(algorithm).generatePublic(new X509EncodedKeySpec(keyBytes));
        // A case-insensitive comparison with the key's own algorithm; a DSA request that yields an
        // RSA key throws with the message "Not a DSA key: RSA".
        if (!algorithm.getAlgorithmName().equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeySpecException("Not a " + algorithm.getAlgorithmName() + " key: " + key.getAlgorithm());
        }
        return key;
    }

    /**
     * Converts an X.509 encoded DSA management public key to the old key file format.
     */
    public static byte[] convertToOldPublicKeyFormat(final byte[] encodedPublicKey) {
        try {
            // Only DSA keys decode here; RSA bytes fail in generatePublic and reach the caller as
            // IllegalArgumentException.
            final PublicKey key = getStandardKeyFactory(com.telteno.common.security.SignatureAlgorithm.DSA)
                    .generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before toByteArray so that all buffered block data is flushed
            // into bytes.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(key);
            }
            return bytes.toByteArray();
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid public key", e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static PublicKey loadPublicKey(final com.telteno.common.security.SignatureAlgorithm algorithm, final File file)
            throws KeyLoadingException {
        try {
            // Reads the whole file into memory; read errors and decode errors both come out as
            // KeyLoadingException naming the file.
            return decodePublicKey(algorithm, Files.readAllBytes(file.toPath()));
        } catch (IOException | InvalidKeySpecException e) {
            throw new KeyLoadingException("Cannot load public key from " + file, e);
        }
    }

    public static PublicKey loadPublicKey(final com.telteno.common.security.SignatureAlgorithm algorithm, final Resource resource)
            throws KeyLoadingException {
        // try-with-resources closes the resource's stream whether or not decoding succeeds.
        try (InputStream in = resource.getInputStream()) {
            return decodePublicKey(algorithm, in.readAllBytes());
        } catch (IOException | InvalidKeySpecException e) {
            throw new KeyLoadingException("Cannot load public key from " + resource.getDescription(), e);
        }
    }

    /**
     * Overwrites the passphrase characters; null is ignored.
     */
    public static void cleanPassphrase(final char[] passphrase) {
        if (passphrase != null) {
            Arrays.fill(passphrase, '\0');
        }
    }

    /**
     * Whether a signature made with the private key verifies with the public key.
     */
    public static boolean keysMatch(final PublicKey publicKey, final PrivateKey privateKey) {
        // Neither key may be null and the algorithm names must match exactly; otherwise the method
        // returns false without signing anything.
        if (publicKey == null || privateKey == null || !publicKey.getAlgorithm().equals(privateKey.getAlgorithm())) {
            return false;
        }
        try {
            // valueOf uses the JCA name as the constant name, so DSA and RSA map directly; any
            // other algorithm, such as EC, throws IllegalArgumentException, which the method
            // reports as false.
            final com.telteno.common.security.SignatureAlgorithm algorithm =
                    com.telteno.common.security.SignatureAlgorithm.valueOf(publicKey.getAlgorithm());
            // Fresh random data on each call, so a pair cannot pass because of a fixed test
            // message.
            final byte[] data = new byte[64];
            new SecureRandom().nextBytes(data);
            final Signature signer = getStandardSignature(algorithm);
            signer.initSign(privateKey);
            signer.update(data);
            final byte[] signature = signer.sign();
            // A separate Signature object verifies, since the signer is left in its post-sign
            // state.
            final Signature verifier = getStandardSignature(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // An invalid key or a failed signing counts as a mismatch, not an error.
            return false;
        }
    }

    private static boolean isSerialized(final byte[] bytes) {
        // The array must be longer than two bytes, so an array of exactly AC ED takes the X.509
        // path. Example: bytes AC ED 00 05 give (0xAC << 8) | 0xED = 0xACED, which equals the
        // constant after the short cast.
        return bytes.length > 2 && (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff)) == SERIALIZATION_MAGIC;
    }

    private static PublicKey deserializePublicKey(final byte[] bytes) throws InvalidKeySpecException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The filter must be set before readObject; it then checks each class and the depth,
            // reference and size limits as the stream is read.
            in.setObjectInputFilter(KEY_FILTER);
            final Object key = in.readObject();
            if (key instanceof PublicKey) {
                return (PublicKey) key;
            }
            // A stream holding another allowed object, or null, is rejected instead of cast.
            throw new InvalidKeySpecException("Not a public key: " + (key == null ? null : key.getClass().getName()));
        } catch (IOException | ClassNotFoundException e) {
            // Stream errors and filter rejections (which surface as IOException) come out as
            // InvalidKeySpecException with the original as cause, so callers handle a single type.
            final InvalidKeySpecException exception = new InvalidKeySpecException("Invalid public key file");
            exception.initCause(e);
            throw exception;
        }
    }
}
