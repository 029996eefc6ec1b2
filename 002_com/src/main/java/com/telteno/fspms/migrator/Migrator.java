/*
 * Contract for starting a migration with an RSA key pair and status observer, and for canceling
 * it.
 */
package com.telteno.fspms.migrator;

import java.security.KeyPair;

public interface Migrator {
    void migrate(KeyPair rsaKey, MigrationStatusObserver observer);

    void cancel();
}
