/*
 * Turns a request into a signed token. A null or empty customer number gives an evaluation token
 * with an empty customer field, signed with the evaluation key; any other number gives a
 * registration token signed with the registration key. Expiration and notification times are
 * counted from the time source.
 */
package com.telteno.common.registration;

import com.telteno.common.util.time.TimeSource;

import java.util.Objects;

/**
 * Issues registration tokens with the registration key and evaluation tokens (empty customer
 * number) with the evaluation key.
 */
public class RegistrationTokenGenerator implements TokenGenerator {

    private final TimeSource timeSource;
    private final byte[] registrationKey;
    private final byte[] evaluationKey;

    public RegistrationTokenGenerator(final TimeSource timeSource, final String registrationKey, final String evaluationKey) {
        this.timeSource = Objects.requireNonNull(timeSource);
        // keyBytes throws NullPointerException for a null key string, so both keys must be given.
        this.registrationKey = RegistrationToken.keyBytes(registrationKey);
        this.evaluationKey = RegistrationToken.keyBytes(evaluationKey);
    }

    @Override
    public String generate(final String customerNumber, final String installationId, final long validity,
                           final long notificationPeriod) {
        final boolean evaluation = customerNumber == null || customerNumber.isEmpty();
        // Example: at time 1000 with validity 500, the token expires at 1500.
        final long expirationTime = timeSource.getTime() + validity;
        final RegistrationToken token = new RegistrationToken(
                evaluation ? RegistrationToken.Kind.EVALUATION : RegistrationToken.Kind.REGISTRATION,
                evaluation ? "" : customerNumber,
                Objects.requireNonNull(installationId),
                expirationTime,
                notificationPeriod > 0 ? expirationTime - notificationPeriod : 0L);
        return token.sign(evaluation ? evaluationKey : registrationKey);
    }
}
