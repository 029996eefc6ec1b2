package com.telteno.common.registration;

import com.telteno.common.util.time.TimeSource;

import java.util.Objects;

/**
 * Checks the tokens of one kind (registration or evaluation). Without a verification key every
 * token is rejected.
 */
public class TokenVerifier {

    private final TimeSource timeSource;
    private final RegistrationToken.Kind kind;
    private final byte[] key;

    /**
     * VerifierFactory passes a null key when the key resource is absent; verify then rejects every
     * token.
     */
    TokenVerifier(final TimeSource timeSource, final RegistrationToken.Kind kind, final byte[] key) {
        this.timeSource = Objects.requireNonNull(timeSource);
        this.kind = kind;
        this.key = key;
    }

    /**
     * Whether the token was issued for the customer and installation, expired or not.
     */
    public boolean isToken(final String customerNumber, final String installationId, final String token) {
        return parse(customerNumber, installationId, token) != null;
    }

    /**
     * Whether the token was issued for the customer and installation and has not expired.
     */
    public boolean isValid(final String customerNumber, final String installationId, final String token) {
        final RegistrationToken parsed = parse(customerNumber, installationId, token);
        // Expiry is exclusive: a token expiring at time T is already invalid at T.
        return parsed != null && timeSource.getTime() < parsed.expirationTime;
    }

    /**
     * Whether the token is valid and its notification time, if it has one, has come.
     */
    public boolean requiresNotification(final String customerNumber, final String installationId, final String token) {
        final RegistrationToken parsed = parse(customerNumber, installationId, token);
        final long now = timeSource.getTime();
        // A notification time of 0 means none. The notification window runs from notificationTime
        // up to, but not including, expirationTime.
        return parsed != null && now < parsed.expirationTime && parsed.notificationTime > 0 && now >= parsed.notificationTime;
    }

    /**
     * The expiration time of the token in epoch milliseconds, 0 if it is not a token of the
     * customer and installation.
     */
    public long getExpirationTime(final String customerNumber, final String installationId, final String token) {
        final RegistrationToken parsed = parse(customerNumber, installationId, token);
        return parsed != null ? parsed.expirationTime : 0L;
    }

    /**
     * The customer number a genuine token was issued for, null for anything else.
     */
    public String getCustomerNumber(final String token) {
        // Checks only the signature, format and kind, not the installation or the expiry.
        final RegistrationToken parsed = RegistrationToken.verify(token, kind, key);
        return parsed != null ? parsed.customerNumber : null;
    }

    private RegistrationToken parse(final String customerNumber, final String installationId, final String token) {
        final RegistrationToken parsed = RegistrationToken.verify(token, kind, key);
        return parsed != null
                && Objects.equals(Objects.toString(customerNumber, ""), parsed.customerNumber)
                && Objects.equals(installationId, parsed.installationId) ? parsed : null;
    }
}
