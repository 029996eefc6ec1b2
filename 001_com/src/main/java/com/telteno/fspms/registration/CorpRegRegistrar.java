/*
 * Registers this installation with a registration server by posting hashed statistics, and keeps
 * the returned token and customer number in the reg_data table. tryRegister does nothing until a
 * server URL has been set. A returned token is stored only if the verifier accepts it for the
 * customer and installation. A RegistrationFailureException raised during the exchange clears a
 * stored token that still matches them. The normal path and the failure path both record the
 * current time as the last registration time. Other REST errors propagate and leave the time
 * unchanged.
 */
package com.telteno.fspms.registration;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.registration.TokenVerifier;
import com.telteno.common.util.time.TimeSource;
import com.telteno.commons.java.upstream.Statistics;
import com.telteno.commons.java.upstream.UpstreamEnvelope;
import com.telteno.fspms.db.DbOperations;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

public class CorpRegRegistrar implements Registrar {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private static final String REGISTRATION_URL = "/corp-reg/v1/registration";

    private final DbOperations dbOperations;
    private final RestOperations restOperations;
    private final TimeSource timeSource;
    private final TokenVerifier tokenVerifier;
    /**
     * Not final and set after construction through setCorpRegServerUrl; while it is null or blank,
     * tryRegister returns at once.
     */
    private String corpRegServerUrl;

    public CorpRegRegistrar(DbOperations dbOperations, RestOperations restOperations,
                            TimeSource timeSource, TokenVerifier tokenVerifier) {
        this.dbOperations = Objects.requireNonNull(dbOperations);
        this.restOperations = Objects.requireNonNull(restOperations);
        this.timeSource = Objects.requireNonNull(timeSource);
        this.tokenVerifier = Objects.requireNonNull(tokenVerifier);
    }

    @Override
    public void tryRegister(Statistics statistics) throws RestClientException {
        if (StringUtils.isBlank(corpRegServerUrl)) {
            return;
        }
        String url = corpRegServerUrl + REGISTRATION_URL;
        try {
            // Sends the statistics wrapped together with their own hash. A RestClientException
            // from this exchange reaches the caller and leaves the stored token and the last
            // registration time untouched.
            String token = restOperations.postForObject(url,
                    new UpstreamEnvelope(statistics.calcHash(), statistics),
                    String.class);
            logger.info("Registration: OK received");
            if (token != null && !token.isEmpty()) {
                if (tokenVerifier.isToken(statistics.getCustomerId(), statistics.getInstallationId(), token)) {
                    updateRegistration(statistics.getCustomerId(), token);
                    logger.info("Registration: updated");
                } else {
                    logger.info("Registration: token is invalid");
                }
            } else {
                logger.info("Registration: token is empty");
            }
            // Runs even when the token was empty or rejected, so the stored time marks the last
            // completed exchange, not the last token update.
            updateLastRegistrationTime();
        } catch (RegistrationFailureException e) {
            logger.info("Registration: customer number is invalid");
            // The stored token is cleared only if it matches this customer and installation; a
            // token that doesn't match is kept, and the log reports it as an evaluation token.
            if (tokenVerifier.isToken(statistics.getCustomerId(), statistics.getInstallationId(), loadToken())) {
                storeToken("");
                logger.info("Registration: token removed");
            } else {
                logger.info("Registration: evaluation token still present");
            }
            updateLastRegistrationTime();
        }
    }

    private void updateRegistration(String customerNumber, String token) {
        setCustomerNumber(customerNumber);
        storeToken(token);
    }

    private void setCustomerNumber(String customerNumber) {
        dbOperations.update("UPDATE reg_data SET value = ? WHERE name = 'fspms.customer.number'",
                customerNumber);
    }

    private void storeToken(String token) {
        dbOperations.update("UPDATE reg_data SET value = ? WHERE name = 'fspms.registration.token'",
                token);
    }

    public String loadToken() {
        return dbOperations.getRegDataProperty("fspms.registration.token");
    }

    /**
     * Writes the time source's current value; RegistrationServiceImpl reads it back with a default
     * of 0 and uses it to pick between the upgrade states.
     */
    private void updateLastRegistrationTime() {
        dbOperations.update("UPDATE reg_data SET value = ? WHERE name = 'fspms.last.registration.time'",
                timeSource.getTime());
    }

    public void setCorpRegServerUrl(String corpRegServerUrl) {
        this.corpRegServerUrl = corpRegServerUrl;
    }
}
