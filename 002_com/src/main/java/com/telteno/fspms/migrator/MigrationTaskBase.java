/*
 * Skeleton for one migration task. migrate moves the status from NOT_STARTED to IN_PROGRESS,
 * stores the shared CommDirData and runs the subclass's doMigrate. It then maps the outcome to
 * SUCCEEDED, SKIPPED, WARNING, FAILED or CANCELED. Status lives in a private object guarded by
 * this instance's lock: getStatus hands out copies, and subclasses edit a copy and pass it to
 * updateStatus, which stores another copy and notifies the observer. Subclasses end early through
 * skip or exitWithWarning, and call isCancelRequested to stop once the shared data is marked
 * canceled.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.migrator.MigrationTaskStatus.TaskState;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MigrationTaskBase implements MigrationTask {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final String name;
    private MigrationTaskStatus status;
    private final MigrationTaskStatusObserver statusObserver;
    /**
     * Set by migrate before doMigrate runs and null until then, so getCommDirData and getDomains
     * are only usable from within doMigrate.
     */
    private CommDirData commdirData;

    protected MigrationTaskBase(final String taskName, final MigrationTaskStatusObserver observer) {
        name = taskName;
        status = new MigrationTaskStatus(this);
        statusObserver = observer;
        commdirData = null;
    }

    protected MigrationTaskBase(final String taskName, final MigrationTaskStatusObserver observer,
            final boolean isVisible) {
        name = taskName;
        status = new MigrationTaskStatus(this);
        status.setVisible(isVisible);
        statusObserver = observer;
        commdirData = null;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns current status of this task.
     */
    @Override
    public synchronized MigrationTaskStatus getStatus() {
        return new MigrationTaskStatus(status);                                 // defensive copy
    }

    @Override
    public boolean isTaskCanBeCanceled() {
        return true;
    }

    /**
     * <p>
     * Allows to change the task state and the status message.
     */
    @Override
    public synchronized void setTaskState(final TaskState state, final String message) {
        // Changes state and message in place without notifying the observer, unlike updateStatus.
        status.setTaskState(state);
        status.setMessage(message);
    }

    /**
     * Runs the task and reports each task state transition to the status observer.
     */
    @Override
    public void migrate(final CommDirData commdirData)                          //NOPMD - allow multiple thrown exceptions
    throws CommdirMigrateException, InterruptedException {
        MigrationTaskStatus status;

        synchronized (this) {
            // A task runs once: a second call, or a call after setTaskState has moved the state
            // off NOT_STARTED, is rejected by this check.
            AssertUtils.assertTrue(this.status.getTaskState() == TaskState.NOT_STARTED);
            this.status.setTaskState(TaskState.IN_PROGRESS);
            // The copy is taken under the lock. updateStatus then runs outside it, so the observer
            // is called without this task's lock held.
            status = getStatus();
            this.commdirData = commdirData;
        }
        this.updateStatus(status);

        try {
            doMigrate();
        } catch (MigrationSkippedException e) {
            // Skip and warning outcomes end normally with the exception's message as the status
            // text, and nothing is rethrown.
            status = getStatus();
            status.setMessage(e.getMessage());
            status.setTaskState(TaskState.SKIPPED);
            this.updateStatus(status);
            return;
        } catch (MigrationWarningException e) {
            status = getStatus();
            status.setMessage(e.getMessage());
            status.setTaskState(TaskState.WARNING);
            this.updateStatus(status);
            return;
        } catch (CommdirMigrateException e) {
            status = getStatus();
            status.setMessage(e.getMessage());
            status.setTaskState(TaskState.FAILED);
            this.updateStatus(status);
            // Expected failures keep their own message and are rethrown unchanged.
            throw e;
        } catch (InterruptedException e) {
            // Marks the shared data canceled, so any task holding the same CommDirData sees the
            // cancel in isCancelRequested.
            getCommDirData().setCanceled();
            status = getStatus();
            status.setTaskState(TaskState.CANCELED);
            this.updateStatus(status);
            throw e;
        } catch (Throwable e) {
            // Any other throwable, including runtime exceptions from doMigrate, is logged with its
            // stack trace. It is replaced by a CommdirMigrateException carrying only the localized
            // internal-error text, while the status keeps the original message.
            final String internalError = ResourceUtils.getResourceString(CommdirMigrator.class, "internalError");
            logger.error(internalError, e);
            status = getStatus();
            status.setMessage(e.getMessage());
            status.setTaskState(TaskState.FAILED);
            updateStatus(status);
            throw new CommdirMigrateException(internalError);
        }

        // Reached only when doMigrate returns normally. The fresh copy keeps any progress the
        // subclass already stored through updateStatus.
        status = getStatus();
        status.setTaskState(TaskState.SUCCEEDED);
        updateStatus(status);
    }

    protected Map<Long, DomainPair> getDomains() {
        return getCommDirData().getIdToDomainMap();
    }

    protected abstract void doMigrate() throws CommdirMigrateException, InterruptedException, MigrationWarningException;

    /**
     * Returns quietly before migrate has stored the data. Otherwise it throws once the shared data
     * is marked canceled, which migrate reports as CANCELED.
     */
    protected synchronized void isCancelRequested() throws InterruptedException {
        if (commdirData != null && commdirData.isCanceled()) {
            throw new InterruptedException("Task canceled");
        }
    }

    protected void updateStatus(final MigrationTaskStatus status) {
        synchronized (this) {
            // Stores a copy, so later edits to the caller's object do not change the task's
            // status.
            this.status = new MigrationTaskStatus(status);
        }
        // The observer is called after the lock is released and receives the task, not the status,
        // so it must call getStatus to read the new state.
        if (statusObserver != null) {
            statusObserver.statusUpdated(this);
        }
    }

    protected CommDirData getCommDirData() {
        return commdirData;
    }

    /**
     * Throws so doMigrate unwinds; migrate then records SKIPPED with this message.
     */
    protected void skip(final String message) throws MigrationSkippedException {
        throw new MigrationSkippedException(message);
    }

    protected void exitWithWarning(final String message) throws MigrationWarningException {
        throw new MigrationWarningException(message);
    }

}
