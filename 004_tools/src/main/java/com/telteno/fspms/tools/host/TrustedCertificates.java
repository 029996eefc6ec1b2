/*
 * Reads a signed list of trusted certificate bodies and answers whether a given body is in it. The
 * content is ASCII text split on CRLF. The first line is an expiration time and the last line is a
 * Base64 DSA signature. Every line in between is one Base64 certificate body. The signature covers
 * all lines before it and is checked against the admin public key. A failure in any parse, expiry
 * or signature step gives an empty body list, and the raw content is then dropped so isEmpty
 * reports true. The two-list constructor stores already-parsed data without any checks.
 */
package com.telteno.fspms.tools.host;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telteno.common.lang.ClassExtensionsKt.thisClass;
import static com.telteno.common.security.SecurityUtils.getStandardSignature;
import static com.telteno.common.security.SignatureAlgorithm.DSA;
import static com.telteno.common.util.LoggingUtils.quoteForLog;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.Collections.emptyList;
import static java.util.Objects.requireNonNull;

public final class TrustedCertificates {

    /**
     * Only CRLF splits lines, so text using bare LF line endings comes out as a single line and
     * fails the line-count check.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\r\n");
    private static final Logger logger = LoggerFactory.getLogger(thisClass());

    /**
     * Holds the raw bytes exactly as given when parsing succeeded, otherwise an empty array.
     * getContent and isEmpty read this field, not bodies.
     */
    private final byte[] content;
    private final List<byte[]> bodies;

    public TrustedCertificates() {
        this(ArrayUtils.EMPTY_BYTE_ARRAY, emptyList());
    }

    /**
     * The now value is compared directly with the first line, so both must use the same time unit.
     * An expiration equal to now is still accepted.
     */
    public TrustedCertificates(byte[] content, long now, PublicKey adminPub) {
        bodies = parse(new String(content, US_ASCII), now, adminPub);
        // A successful parse always yields at least one body because at least three lines are
        // required. An empty list therefore means parsing failed.
        this.content = bodies.isEmpty() ? ArrayUtils.EMPTY_BYTE_ARRAY : content;
    }

    public TrustedCertificates(byte[] content, List<byte[]> bodies) {
        this.content = requireNonNull(content);
        this.bodies = requireNonNull(bodies);
    }

    private List<byte[]> parse(CharSequence content, long now, PublicKey adminPub) {
        if (StringUtils.isBlank(content)) {
            logger.error("Invalid trusted certificates response: empty content");
            return emptyList();
        }
        // String.split drops trailing empty strings, so one trailing CRLF after the signature line
        // does not produce an empty last line.
        String[] lines = LINE_BREAK.split(content);
        if (lines.length < 3) {
            logger.error("Invalid trusted certificates response: too few lines");
            return emptyList();
        }
        try {
            long expirationTime = Long.parseLong(lines[0]);
            // For example, with expirationTime 1000, now 1000 passes, while now 1001 is rejected
            // as expired.
            if (expirationTime < now) {
                logger.error("Invalid trusted certificates response: already expired, expirationTime={}",
                        expirationTime);
                return emptyList();
            }
        } catch (NumberFormatException e) {
            logger.error("Invalid trusted certificates response: expirationTime={} is not a valid number",
                    quoteForLog(lines[0]));
            return emptyList();
        }
        // Rebuilds exactly the signed bytes by re-terminating every non-signature line with CRLF.
        // For lines [T, A, B, S] the verified payload is "T\r\nA\r\nB\r\n".
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < lines.length - 1; i++) {
            payload.append(lines[i]).append("\r\n");
        }
        byte[] signature;
        try {
            signature = Base64.getDecoder().decode(lines[lines.length - 1]);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid trusted certificates response: signature={} is not a valid Base64",
                    quoteForLog(lines[lines.length - 1]));
            return emptyList();
        }
        // The signature is verified before any certificate line is decoded, so unsigned bodies
        // never reach the list.
        if (!checkSignature(com.telteno.common.lang.StringUtils.getAsciiBytes(payload.toString()), signature, adminPub)) {
            logger.error("Invalid trusted certificates response: signature verification failed");
            return emptyList();
        }
        List<byte[]> bodies = new ArrayList<>();
        // Starts at index 1 to skip the expiration line and stops before the signature. One bad
        // Base64 line discards the whole list instead of keeping the good entries.
        for (int i = 1; i < lines.length - 1; i++) {
            try {
                bodies.add(Base64.getDecoder().decode(lines[i]));
            } catch (IllegalArgumentException e) {
                logger.error("Invalid trusted certificates response: certificate={} is not a valid Base64",
                        quoteForLog(lines[i]));
                return emptyList();
            }
        }
        return bodies;
    }

    /**
     * A key or signature format problem returns false instead of throwing, so the caller handles
     * it the same way as a signature mismatch.
     */
    private boolean checkSignature(byte[] payload, byte[] signature, PublicKey adminPub) {
        Signature verifier = getStandardSignature(DSA);
        try {
            verifier.initVerify(adminPub);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }


    public boolean isTrusted(byte[] certificateBody) {
        // Arrays.equals compares byte content, because byte[] equality by reference would never
        // match a separately decoded body. The scan is linear over all bodies.
        return bodies.stream().anyMatch(b -> Arrays.equals(b, certificateBody));
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Based on content rather than bodies, so with the two-list constructor the result follows
     * only the content array passed in.
     */
    public boolean isEmpty() {
        return content.length == 0;
    }

}
