/*
 * Checked signal thrown by exitWithWarning, which migrate records as WARNING.
 */
package com.telteno.fspms.migrator;

final class MigrationWarningException extends Throwable {
    MigrationWarningException(final String message) {
        super(message);
    }
}
