/*
 * Runs an injected, ordered list of migration tasks against one CommDirData and reports the
 * outcome as task states to an optional MigrationStatusObserver. migrate stores the data and
 * observer, applies the oldDbPath system property and the key pair, and creates a root domain. It
 * then runs the tasks in order until one leaves a non-SUCCESS result. Interruption, data
 * exceptions and any other throwable all end with the FAILED result. Afterwards, unless the run
 * was canceled, pending tasks get a final state and a "completing" task may be appended;
 * migrationFinished is sent here only when the caller asks for it.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.lang.ClassUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.domain.CompositeDomain;
import com.telteno.fspms.api.domain.DomainTree;

import java.io.File;
import java.security.KeyPair;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The executor of commdir migration. Runs the injected migration tasks one after another.
 */
final class CommdirMigrationExecutor implements MigrationTaskStatusObserver {
    private final Logger logger = LoggerFactory.getLogger(ClassUtils.thisClass());

    private final DomainTree domainTree;

    /**
     * Each migrate call replaces this; until then getCommdirData returns this empty instance.
     */
    private CommDirData commdirData = new CommDirData();
    /**
     * May be null; every notification is null-checked, so a run without an observer only logs.
     */
    private MigrationStatusObserver observer;
    /**
     * List order is execution order; the FinalizeMigrationTask is appended to this same list, so
     * getTasks afterwards includes it.
     */
    private List<MigrationTask> tasks;

    @Inject
    public void setTasks(List<MigrationTask> tasks) {
        this.tasks = tasks;
    }

    public List<MigrationTask> getTasks() {
        return tasks;
    }

    public CommDirData getCommdirData() {
        return commdirData;
    }

    @Inject
    CommdirMigrationExecutor(DomainTree domainTree) {
        this.domainTree = domainTree;
    }

    /**
     * With sendEndOfMigrationFinished false, the caller sends migrationFinished itself, and this
     * method shows a "completing" task until then.
     */
    public void migrate(CommDirData commdirData, KeyPair keyPair, MigrationStatusObserver observer, boolean sendEndOfMigrationFinished) {
        // Holds the running task so the catch blocks can mark it; it is cleared once the loop
        // ends.
        MigrationTask currentTask = null;

        try {
            logger.info("Started: looking for a domain tree at \"" + commdirData.getDomainTreeRoot() + "\"...");

            this.commdirData = commdirData;
            this.observer = observer;

            // CommdirMigrator.main sets this property from the fourth command-line argument; when
            // set, it overrides the old database path already on the data.
            String oldDbPath = System.getProperty("oldDbPath");
            logger.info("Path to old database in System.getProperty: " + oldDbPath);
            if(!StringUtils.isNullOrEmpty(oldDbPath)) {
                this.commdirData.setOldDbPath(new File(oldDbPath));
            }

            commdirData.setKeyPair(keyPair);

            initDomainTree();

            if(observer != null) observer.migrationStarted(tasks);

            for(MigrationTask task: tasks) {
                currentTask = task;
                currentTask.migrate(commdirData);
                // A task reports failure through the shared result, not an exception. Example:
                // with three tasks, if the second sets FAILED, the third never runs and stays
                // NOT_STARTED, and is later marked SKIPPED.
                if(commdirData.getResult() != CommDirData.MigrationExitCode.SUCCESS) break;
            }

            currentTask = null;

        } catch(InterruptedException ignore) {

            // The data is flagged canceled, so the pending-task pass below is skipped and only the
            // running task is marked CANCELED.
            logger.error("canceled");
            commdirData.setCanceled();
            commdirData.setResult(CommDirData.MigrationExitCode.FAILED);

            if(currentTask != null) {
                currentTask.setTaskState(MigrationTaskStatus.TaskState.CANCELED, null);
                statusUpdated(currentTask);
            }

        } catch (CommdirMigrateException e) { // errors in data are reported as an exception

            // This branch changes no task state itself; a task left NOT_STARTED or IN_PROGRESS
            // becomes SKIPPED below.
            logger.error(e.getMessage());
            commdirData.setResult(CommDirData.MigrationExitCode.FAILED);

        } catch (Throwable e) { // catch everything and report as "internal error"

            String internalError = ResourceUtils.getResourceString("internalError");
            logger.error(internalError, e);
            commdirData.setResult(CommDirData.MigrationExitCode.FAILED);

            if(currentTask != null) {
                currentTask.setTaskState(MigrationTaskStatus.TaskState.FAILED, e.getMessage());
                statusUpdated(currentTask);
            }
        }

        // Evaluated after every catch, so any exception path gives false.
        boolean isSuccess = commdirData.getResult() == CommDirData.MigrationExitCode.SUCCESS;

        if(!commdirData.isCanceled()) {

            // mark any still pending tasks as succeeded or skipped
            for(MigrationTask task: tasks) {
                MigrationTaskStatus.TaskState state = task.getStatus().getTaskState();
                if(state == MigrationTaskStatus.TaskState.NOT_STARTED || state == MigrationTaskStatus.TaskState.IN_PROGRESS) {
                    // A still-pending task becomes SUCCEEDED only when the whole run succeeded.
                    task.setTaskState(isSuccess ? MigrationTaskStatus.TaskState.SUCCEEDED : MigrationTaskStatus.TaskState.SKIPPED,
                            null);
                    statusUpdated(task);
                }
            }

            // add an extra task 'completing...'
            if(!sendEndOfMigrationFinished) {
                // It starts IN_PROGRESS and reports through this executor, so the observer shows
                // "completing" until the caller sends migrationFinished.
                MigrationTaskBase finalizing = new FinalizeMigrationTask(this);
                tasks.add(finalizing);
                statusUpdated(finalizing);
            }
        }

        if(isSuccess) {
            logger.info("Finished, migrated: {} domains, {} statuses",
                    LongUtils.asLong(commdirData.getMigratedDomainCount()),
                    LongUtils.asLong(DomainMigrator.migratedStatuses));
        } else {
            logger.error("Domain tree needs to be recovered. Run the recovery tool with \"recover\" command.");
        }

        if(sendEndOfMigrationFinished && observer != null) {
            observer.migrationFinished();
        }
    }

    @Override
    public void statusUpdated(MigrationTask task) {
        if(observer != null) observer.statusUpdated(task);
    }

    /**
     * Any failure is swallowed, so the tasks run whether or not the root could be created.
     */
    private void initDomainTree() {
        try {
            domainTree.initDomainTree(CompositeDomain.compositeDomain().name("Root").build());
        } catch (Exception ignore) {
            // failures are ignored
        } catch (Throwable ignore) {
            // failures are ignored
        }
    }

    /**
     * Has no work, starts IN_PROGRESS and cannot be canceled; it only gives the user a visible
     * final step.
     */
    private class FinalizeMigrationTask extends MigrationTaskBase {
        private FinalizeMigrationTask(MigrationTaskStatusObserver observer) {
            super(ResourceUtils.getResourceString("completing"), observer);
            setTaskState(MigrationTaskStatus.TaskState.IN_PROGRESS, "");
        }

        @Override
        protected void doMigrate() {
            // nothing to do, only shows "completing..." to the user
        }

        @Override
        public boolean isTaskCanBeCanceled() {
            return false;
        }
    }
}
