/*
 * Generates one key pair and stores it in management_keys as two rows in one batch. The row with
 * public set to true holds the encoded public key, and the row with false holds the encoded
 * private key; no domain_id is set.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.security.keys.ManagementKeysGenerator;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

public class GenerateManagementKeys implements JdbcRunnable {
    private final ManagementKeysGenerator keysGenerator;

    public GenerateManagementKeys(ManagementKeysGenerator keysGenerator) {
        this.keysGenerator = Objects.requireNonNull(keysGenerator);
    }

    @Override
    public void run(JdbcOperations jdbcOperations) {
        KeyPair keyPair = keysGenerator.generateKeyPair();
        jdbcOperations.batchUpdate("INSERT INTO management_keys (public, key_bytes) VALUES (?, ?)",
                Arrays.asList(
                        new Object[]{true, keyPair.getPublic().getEncoded()},
                        new Object[]{false, keyPair.getPrivate().getEncoded()}
                )
        );
    }
}
