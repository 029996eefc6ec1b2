package com.telteno.fspm.policy.file;

import com.telteno.common.io.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Collections;

/**
 * Reading and verifying downloaded policy files. A signed file starts with a "BEGIN SIGNATURE"
 * line, the Base64 signature of the body and an "END SIGNATURE" line; the body follows.
 */
public final class PolicyFileUtils {

    private static final String BEGIN_SIGNATURE = "BEGIN SIGNATURE";
    private static final String END_SIGNATURE = "END SIGNATURE";

    private PolicyFileUtils() {
    }

    public static PolicyFileCollector parsePolicyFile(InputStream in) throws IOException, PolicyFileParsingException {
        byte[] content = in.readAllBytes();
        PolicyFileCollector collector = new PolicyFileCollector();
        collector.setSignature(getSignature(content));
        new OldPolicyFileParser(Collections.emptySet(), true).parse(content, content.length, collector);
        return collector;
    }

    /**
     * Verifies the signature of the policy file body with the server's public key.
     *
     * @throws SignatureException when the file is not signed or the signature does not match
     */
    public static void checkPolicyFileSignature(String signature, ByteArray content, PublicKey publicKey)
            throws SignatureException, IOException {
        byte[] bytes;
        try (InputStream in = content.getInputStream()) {
            bytes = in.readAllBytes();
        }
        int bodyStart = getBodyStart(bytes);
        if (signature == null || bodyStart < 0) {
            throw new SignatureException("Policy file is not signed");
        }
        try {
            Signature verifier = Signature.getInstance("SHA1with" + publicKey.getAlgorithm());
            verifier.initVerify(publicKey);
            verifier.update(bytes, bodyStart, bytes.length - bodyStart);
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                throw new SignatureException("Policy file signature does not match");
            }
        } catch (SignatureException e) {
            throw e;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SignatureException("Cannot verify policy file signature", e);
        }
    }

    private static String getSignature(byte[] content) {
        String text = new String(content, 0, Math.min(content.length, 4096), StandardCharsets.US_ASCII);
        int begin = text.indexOf(BEGIN_SIGNATURE);
        int end = text.indexOf(END_SIGNATURE);
        if (begin < 0 || end < begin) {
            return null;
        }
        int signatureStart = text.indexOf('\n', begin) + 1;
        int signatureEnd = text.lastIndexOf('\n', end);
        return signatureStart > 0 && signatureEnd >= signatureStart
                ? text.substring(signatureStart, signatureEnd).trim() : null;
    }

    /**
     * The offset of the body, after the line ending the signature block, or -1.
     */
    private static int getBodyStart(byte[] content) {
        String text = new String(content, 0, Math.min(content.length, 4096), StandardCharsets.US_ASCII);
        int end = text.indexOf(END_SIGNATURE);
        if (end < 0) {
            return -1;
        }
        int lineEnd = text.indexOf('\n', end);
        return lineEnd < 0 ? content.length : lineEnd + 1;
    }
}
