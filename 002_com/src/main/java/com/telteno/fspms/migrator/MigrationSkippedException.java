/*
 * A CommdirMigrateException subtype that only passes its message to the parent constructor.
 */
package com.telteno.fspms.migrator;

final class MigrationSkippedException extends CommdirMigrateException {

    MigrationSkippedException(String message) {
        super(message);
    }
}
