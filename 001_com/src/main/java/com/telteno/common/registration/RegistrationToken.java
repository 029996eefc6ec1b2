/*
 * Builds and checks signed tokens. sign writes the fields with DataOutputStream, computes
 * HMAC-SHA256 over those exact bytes with the given key, and joins payload and MAC as unpadded
 * Base64url around a dot. verify reverses the steps: it compares the MAC before reading any field,
 * then checks the format version and the kind. Keys come from keyBytes as the UTF-8 bytes of a
 * string.
 */
package com.telteno.common.registration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token format: Base64url of the fields, ".", Base64url of their HMAC-SHA256 under the key of the
 * token kind. Fields: format version, kind, customer number (empty for evaluation), installation
 * id, expiration time and notification time (epoch milliseconds; 0 for no notification).
 */
final class RegistrationToken {

    enum Kind { REGISTRATION, EVALUATION }

    private static final int FORMAT_VERSION = 1;
    private static final String MAC_ALGORITHM = "HmacSHA256";

    final Kind kind;
    final String customerNumber;
    final String installationId;
    final long expirationTime;
    final long notificationTime;

    RegistrationToken(final Kind kind, final String customerNumber, final String installationId,
                      final long expirationTime, final long notificationTime) {
        this.kind = kind;
        this.customerNumber = customerNumber;
        this.installationId = installationId;
        this.expirationTime = expirationTime;
        this.notificationTime = notificationTime;
    }

    /**
     * The signature covers the exact payload bytes, so changing any field, or the order of writes
     * in payload(), makes earlier tokens fail verification.
     */
    String sign(final byte[] key) {
        final byte[] payload = payload();
        return encode(payload) + '.' + encode(mac(key, payload));
    }

    /**
     * The token if it is well formed, of the kind and signed with the key; null otherwise.
     */
    static RegistrationToken verify(final String token, final Kind kind, final byte[] key) {
        if (token == null || key == null || key.length == 0) {
            return null;
        }
        final int dot = token.indexOf('.');
        // A value of 0 or less rejects both a missing dot and an empty payload part. A second dot
        // stays in the signature part, where the Base64url decoder rejects it.
        if (dot <= 0) {
            return null;
        }
        try {
            final byte[] payload = Base64.getUrlDecoder().decode(token.substring(0, dot));
            final byte[] signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            // Checked before any parsing, so the fields of an unsigned payload are never read.
            // isEqual also returns false when the signature has a different length.
            if (!MessageDigest.isEqual(mac(key, payload), signature)) {
                return null;
            }
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            if (in.readInt() != FORMAT_VERSION) {
                return null;
            }
            // The arguments follow the write order in payload(). Kind.valueOf throws
            // IllegalArgumentException for an unknown name, and a short payload throws
            // EOFException; both are caught below and give null.
            final RegistrationToken parsed = new RegistrationToken(Kind.valueOf(in.readUTF()), in.readUTF(), in.readUTF(),
                    in.readLong(), in.readLong());
            // A correctly signed token of the other kind is still rejected, which matters when
            // both kinds use the same key.
            return parsed.kind == kind ? parsed : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private byte[] payload() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(FORMAT_VERSION);
            out.writeUTF(kind.name());
            out.writeUTF(customerNumber);
            out.writeUTF(installationId);
            out.writeLong(expirationTime);
            out.writeLong(notificationTime);
            out.flush();
            // writeUTF stores a two-byte length, so a string longer than 65535 encoded bytes
            // throws UTFDataFormatException, which surfaces as UncheckedIOException.
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] mac(final byte[] key, final byte[] payload) {
        try {
            final Mac mac = Mac.getInstance(MAC_ALGORITHM);
            // SecretKeySpec throws IllegalArgumentException for an empty key, which is why verify
            // turns empty keys away first.
            mac.init(new SecretKeySpec(key, MAC_ALGORITHM));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(final byte[] bytes) {
        // Written without padding; the URL decoder in verify accepts unpadded input.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] keyBytes(final String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
