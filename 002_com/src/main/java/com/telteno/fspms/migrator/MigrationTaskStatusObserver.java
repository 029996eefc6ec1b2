/*
 * Callback that MigrationTaskBase invokes with the task after storing a new status.
 */
package com.telteno.fspms.migrator;

public interface MigrationTaskStatusObserver {
    void statusUpdated(MigrationTask migrationTask);
}
