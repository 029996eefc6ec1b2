/*
 * Copies the customer and installation identifiers from pms_properties into reg_data after the
 * inherited initialization has run. It then adds a newly generated registration token and an
 * evaluation flag set to false, and removes the two copied properties from pms_properties. All
 * reads come through getPmsProperty, which turns a missing property into null.
 */
package com.telteno.fspms.db.migration;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.registration.RegistrationTokenGenerator;
import com.telteno.common.registration.TokenGenerator;
import com.telteno.common.util.time.TimeSource;
import com.telteno.fspms.db.InitializeRegData;

import java.util.concurrent.TimeUnit;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcOperations;

public class MigrateRegData extends InitializeRegData {

    private final TimeSource timeSource;

    public MigrateRegData(TimeSource timeSource) {
        this.timeSource = timeSource;
    }

    @Override
    public void run(JdbcOperations jdbcOperations) {
		// Runs the inherited initialization before any reg_data row is written here.
		super.run(jdbcOperations);
        TokenGenerator tokenGenerator = new RegistrationTokenGenerator(this.timeSource,
                "PRIVATE_KEY_PLACEHOLDER_1", "PRIVATE_KEY_PLACEHOLDER_2");

		// The stored value "anonymous" is written as an empty customer id; any other value passes
		// through unchanged.
		String customerId = StringUtils.normalizeNullToEmpty(getPmsProperty("fspms.customer.id", jdbcOperations));
		jdbcOperations.update("INSERT INTO reg_data (name, value) VALUES ('fspms.customer.id', ?)", "anonymous".equals(customerId) ? "" : customerId);

        String installationId = getPmsProperty("fspms.installation.id", jdbcOperations);
        jdbcOperations.update("INSERT INTO reg_data (name, value) VALUES ('fspms.installation.id', ?)", installationId);

		// The token is built from the installation id read above; the third argument is 30 days in
		// milliseconds (30 × 86,400,000 = 2,592,000,000).
		String regToken = tokenGenerator.generate("", installationId, TimeUnit.DAYS.toMillis(30), 0L);
        jdbcOperations.update("INSERT INTO reg_data (name, value) VALUES ('fspms.registration.token', ?)", regToken);

        jdbcOperations.update("INSERT INTO reg_data (name, value) VALUES ('fspms.evaluation.confirmed', 'false')");

		// The old properties are deleted only after their values have been copied into reg_data.
		jdbcOperations.update("DELETE pms_properties WHERE name = 'fspms.customer.id'");
		jdbcOperations.update("DELETE pms_properties WHERE name = 'fspms.installation.id'");
    }

    /**
     * Spring's queryForObject throws EmptyResultDataAccessException when no row matches, and that
     * case is mapped to null. Any other data access failure still propagates.
     */
    public String getPmsProperty(String propertyName, JdbcOperations jdbcOperations) {
        try {
            return jdbcOperations.queryForObject("SELECT value FROM pms_properties WHERE name = ?", String.class, propertyName);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
