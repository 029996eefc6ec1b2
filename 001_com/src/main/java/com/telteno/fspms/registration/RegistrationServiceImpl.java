/*
 * Derives the registration state from values in the reg_data table, checked in a fixed order. A
 * missing token blocks. A token the registration verifier recognizes for the stored customer gives
 * one of three registered states. A valid evaluation token gives one of four evaluation states.
 * Anything else is an expired evaluation. Registering a customer delegates to the updater and then
 * checks the token stored afterwards, mapping connection failures to NoConnectionException. Every
 * query reads the database again, so the state follows changes made by other components.
 */
package com.telteno.fspms.registration;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.registration.TokenVerifier;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.api.registration.NoConnectionException;
import com.telteno.fspms.api.registration.Registration;
import com.telteno.fspms.api.registration.RegistrationService;
import com.telteno.fspms.api.registration.RegistrationState;
import com.telteno.fspms.db.DbOperations;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

/**
 * Provides API for registration related logic. Registration is based on tokens. There are two types of tokens:
 *
 *  - Evaluation token (registration token issued for empty customer number). Represented by {@link
 *  #evaluationTokenVerifier} field.
 *  - Registration token (registration token issued for valid customer number). Represented by {@link
 *  #registrationTokenVerifier}.
 */
public class RegistrationServiceImpl implements RegistrationService {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private final DbOperations dbOperations;
    private final RegistrationUpdater registrationUpdater;
    private final TimeSource timeSource;
    private final TokenVerifier evaluationTokenVerifier;
    private final TokenVerifier registrationTokenVerifier;
    private final String corpRegServerUrl;

    public RegistrationServiceImpl(DbOperations dbOperations, RegistrationUpdater registrationUpdater,
                                   TimeSource timeSource, TokenVerifier evaluationTokenVerifier,
                                   TokenVerifier registrationTokenVerifier, String corpRegServerUrl) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.registrationUpdater = Objects.requireNonNull(registrationUpdater);
        this.timeSource = Objects.requireNonNull(timeSource);
        this.evaluationTokenVerifier = Objects.requireNonNull(evaluationTokenVerifier);
        this.registrationTokenVerifier = Objects.requireNonNull(registrationTokenVerifier);
        this.corpRegServerUrl = Objects.requireNonNull(corpRegServerUrl);
    }

    @Override
    public Registration getRegistration() {
        final String customerNumber = getCustomerNumber();
        final String installationId = getInstallationId();
        final String token = getToken();

        // A blank token blocks whatever the customer number is; the remaining time is 0 in every
        // state that has no deadline.
        if (StringUtils.isBlank(token)) {
            return new Registration(RegistrationState.BLOCKED, 0, customerNumber);
        }

        // isToken decides which verifier applies; a recognized but invalid registration token
        // gives REGISTERED_EXPIRED instead of falling through to the evaluation checks.
        if (!StringUtils.isBlank(customerNumber)
                && registrationTokenVerifier.isToken(customerNumber, installationId, token)) {
            if (registrationTokenVerifier.isValid(customerNumber, installationId, token)) {
                if (registrationTokenVerifier.requiresNotification(customerNumber, installationId, token)) {
                    // Remaining time is the expiration minus now, in the time source's units; for
                    // example, an expiration of 5000 at time 3000 leaves 2000.
                    final long timeLeft = registrationTokenVerifier.getExpirationTime(customerNumber, installationId, token)
                            - timeSource.getTime();
                    return new Registration(RegistrationState.REGISTERED_ABOUT_TO_BLOCK, timeLeft, customerNumber);
                }

                return new Registration(RegistrationState.REGISTERED, 0, customerNumber);
            }

            return new Registration(RegistrationState.REGISTERED_EXPIRED, 0, customerNumber);
        }

        // Evaluation tokens are checked with an empty customer number, whatever number is stored.
        if (evaluationTokenVerifier.isValid("", installationId, token)) {
            final long timeLeft = evaluationTokenVerifier.getExpirationTime("", installationId, token)
                    - timeSource.getTime();

            // Order matters: a confirmed evaluation takes precedence over the customer number and
            // last registration checks below.
            if (isConfirmedEvaluation()) {
                return new Registration(RegistrationState.CONFIRMED_EVALUATION, timeLeft, customerNumber);
            }

            // getCustomerNumber maps a blank stored number to null, so a missing number and an
            // empty one both count as a clean install.
            if (customerNumber == null) {
                return new Registration(RegistrationState.AFTER_CLEAN_INSTALL, timeLeft, customerNumber);
            }

            long time = getLastRegistrationTime();
            // Zero is the default from getLastRegistrationTime, so a stored number with no
            // recorded exchange means no connection; a stored number with a recorded time falls to
            // AFTER_UPGRADE_INVALID_CUSTOMER.
            if (time == 0) {
                return new Registration(RegistrationState.AFTER_UPGRADE_NO_CONNECTION, timeLeft, customerNumber);
            }

            return new Registration(RegistrationState.AFTER_UPGRADE_INVALID_CUSTOMER, timeLeft,
                    customerNumber);
        }

        return new Registration(RegistrationState.EVALUATION_EXPIRED, 0, customerNumber);
    }

    @Override
    public boolean isPmInEvaluationMode() {
        // Computes the full registration state again on each call.
        return getRegistration().getState() == RegistrationState.CONFIRMED_EVALUATION;
    }

    @Override
    public boolean registrationStateRequiresAction() {
        return getRegistration().getState().requiresAction();
    }

    @Override
    public void confirmEvaluation() {
        // Both statements only change rows that already exist; clearing the customer number makes
        // getCustomerNumber return null.
        dbOperations.update("UPDATE reg_data SET value = 'true' WHERE name = 'fspms.evaluation.confirmed'");
        dbOperations.update("UPDATE reg_data SET value = '' WHERE name = 'fspms.customer.number'");
    }

    @Override
    public boolean register(String customerNumber) throws NoConnectionException {
        // A null customer number fails with NullPointerException before any database or network
        // access.
        Objects.requireNonNull(customerNumber);
        try {
            final String installationId = getInstallationId();
            registrationUpdater.registerNewCustomer(customerNumber, installationId);
            // Success is judged from the token read back from reg_data after the updater returns.
            return registrationTokenVerifier.isValid(customerNumber, installationId, getToken());
        } catch (RestClientException e) {
            logger.error("Cannot connect to registration server", e);
            throw new NoConnectionException();
        }
    }

    private boolean isConfirmedEvaluation() {
        // Only the exact string true counts; null, empty or any other value means the evaluation
        // is not confirmed.
        return "true".equals(dbOperations.getRegDataProperty("fspms.evaluation.confirmed"));
    }

    @Override
    public String getCustomerNumber() {
        final String customerNumber = dbOperations.getRegDataProperty("fspms.customer.number");
        return StringUtils.isBlank(customerNumber) ? null : customerNumber;
    }

    private String getToken() {
        return dbOperations.getRegDataProperty("fspms.registration.token");
    }

    @Override
    public String getInstallationId() {
        return dbOperations.getRegDataProperty("fspms.installation.id");
    }

    @Override
    public long getLastRegistrationTime() {
        // Falls back to 0 through the default passed to parseLongIfValid; getRegistration reads 0
        // as no recorded exchange.
        return LongUtils.parseLongIfValid(dbOperations.getRegDataProperty("fspms.last.registration.time"), 0L);
    }

    @Override
    public String getRegistrationServerAddress() {
        return corpRegServerUrl;
    }
}
