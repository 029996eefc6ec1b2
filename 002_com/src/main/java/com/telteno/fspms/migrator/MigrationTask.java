/*
 * Contract for one migration step: a name, a status, state setting, whether it can be canceled,
 * and migrate against CommDirData.
 */
package com.telteno.fspms.migrator;

public interface MigrationTask {

    String getName();

    MigrationTaskStatus getStatus();

    void setTaskState(MigrationTaskStatus.TaskState taskState, String errorMessage);

    boolean isTaskCanBeCanceled();

    void migrate(CommDirData commDirData) throws CommdirMigrateException, InterruptedException;
}
