package com.telteno.common.registration;

import com.telteno.common.util.time.TimeSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Creates the token verifiers. The verification keys are product resources
 * ({@value #REGISTRATION_KEY_RESOURCE} and {@value #EVALUATION_KEY_RESOURCE}) delivered with the
 * release build; when a key is missing, its verifier rejects every token.
 */
public final class VerifierFactory {

    static final String REGISTRATION_KEY_RESOURCE = "/com/telteno/common/registration/registration-token.key";
    static final String EVALUATION_KEY_RESOURCE = "/com/telteno/common/registration/evaluation-token.key";

    private VerifierFactory() {
    }

    public static TokenVerifier createRegistrationVerifier(final TimeSource timeSource) {
        return new TokenVerifier(timeSource, RegistrationToken.Kind.REGISTRATION, loadKey(REGISTRATION_KEY_RESOURCE));
    }

    public static TokenVerifier createEvaluationVerifier(final TimeSource timeSource) {
        return new TokenVerifier(timeSource, RegistrationToken.Kind.EVALUATION, loadKey(EVALUATION_KEY_RESOURCE));
    }

    private static byte[] loadKey(final String resource) {
        // getResourceAsStream gives null for an absent resource, and try-with-resources skips
        // closing a null resource.
        try (InputStream in = VerifierFactory.class.getResourceAsStream(resource)) {
            // Trimmed so trailing whitespace or a newline in the key file is not part of the key.
            // An absent resource gives a null key, and its verifier rejects every token.
            return in != null ? RegistrationToken.keyBytes(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()) : null;
        } catch (IOException e) {
            // A resource that exists but cannot be read makes creation fail, unlike an absent one.
            throw new UncheckedIOException("Cannot read " + resource, e);
        }
    }
}
