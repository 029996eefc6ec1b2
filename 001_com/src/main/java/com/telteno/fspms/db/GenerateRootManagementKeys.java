/*
 * Generates one key pair and stores both halves for each top-level domain. Each batch entry is an
 * INSERT ... SELECT, so it adds one row per domain_tree row with no parent and node_type 'DOM'.
 * With n such domains this gives 2n rows that all share the same key pair, and with none it
 * inserts nothing.
 */
package com.telteno.fspms.db;

import com.telteno.common.db.init.JdbcRunnable;
import com.telteno.common.security.keys.ManagementKeysGenerator;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcOperations;

public class GenerateRootManagementKeys implements JdbcRunnable {
    private final ManagementKeysGenerator keysGenerator;

    public GenerateRootManagementKeys(ManagementKeysGenerator keysGenerator) {
        this.keysGenerator = Objects.requireNonNull(keysGenerator);
    }

    @Override
    public void run(JdbcOperations jdbcOperations) {
        KeyPair keyPair = keysGenerator.generateKeyPair();
        jdbcOperations.batchUpdate(
                "INSERT INTO management_keys (domain_id, public, key_bytes) SELECT id, ?, ? FROM domain_tree WHERE parent_id IS NULL AND node_type='DOM'",
                Arrays.asList(
                        new Object[]{true, keyPair.getPublic().getEncoded()},
                        new Object[]{false, keyPair.getPrivate().getEncoded()}
                )
        );
    }
}
