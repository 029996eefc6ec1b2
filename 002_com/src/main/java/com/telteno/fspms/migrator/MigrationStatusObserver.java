/*
 * Callback contract that receives the task list at start, per-task status updates, and completion.
 */
package com.telteno.fspms.migrator;

import java.util.List;

public interface MigrationStatusObserver {

    void migrationStarted(List<MigrationTask> tasks);

    void statusUpdated(MigrationTask task);

    void migrationFinished();
}
