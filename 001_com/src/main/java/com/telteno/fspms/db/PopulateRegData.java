package com.telteno.fspms.db;

import com.telteno.common.db.init.AbstractJdbcRunnable;
import com.telteno.common.registration.RegistrationTokenGenerator;
import com.telteno.common.registration.TokenGenerator;
import com.telteno.common.util.time.TimeSource;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Fills reg_data of a new installation: the given customer number, a new random installation id,
 * a 30-day evaluation token for that id, and an unconfirmed evaluation.
 */
public class PopulateRegData extends AbstractJdbcRunnable {

    private final TimeSource timeSource;
    private final String customerNumber;

    public PopulateRegData(TimeSource timeSource, String customerNumber) {
        this.timeSource = Objects.requireNonNull(timeSource);
        this.customerNumber = customerNumber;
    }

    @Override
    public void run(JdbcOperations jdbcOperations) {
        TokenGenerator tokenGenerator = new RegistrationTokenGenerator(this.timeSource,
                "PRIVATE_KEY_PLACEHOLDER_1", "PRIVATE_KEY_PLACEHOLDER_2");
        String installationId = UUID.randomUUID().toString();
        // Like a migrated installation, a new one starts with an evaluation token (empty customer
        // number); registering the customer number replaces it.
        String regToken = tokenGenerator.generate("", installationId, TimeUnit.DAYS.toMillis(30), 0L);

        insert(jdbcOperations, "fspms.customer.number", customerNumber == null ? "" : customerNumber);
        insert(jdbcOperations, "fspms.installation.id", installationId);
        insert(jdbcOperations, "fspms.registration.token", regToken);
        insert(jdbcOperations, "fspms.evaluation.confirmed", "false");
    }

    private static void insert(JdbcOperations jdbcOperations, String name, String value) {
        jdbcOperations.update("INSERT INTO reg_data (name, value) VALUES (?, ?)", name, value);
    }
}
