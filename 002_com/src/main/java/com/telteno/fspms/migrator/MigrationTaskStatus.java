/*
 * Mutable snapshot of one task's progress: state, start and end times, item counts and their kind,
 * a message, visibility and an optional hyperlink activator. MigrationTaskBase uses the copy
 * constructor to hand out and store independent snapshots. Both enums render through localized
 * resource strings looked up by constant name, so toString and getStatusMessage produce
 * user-facing text.
 */
package com.telteno.fspms.migrator;

import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.SystemTime;

/**
 * A class representing a task status.
 */
public class MigrationTaskStatus {
    public static enum TaskState {
        NOT_STARTED, IN_PROGRESS, SUCCEEDED, FAILED, CANCELED, SKIPPED, WARNING;

        @Override
        public String toString() {
            // The label is looked up by the constant's name, e.g. FAILED uses the resource key
            // FAILED.
            return ResourceUtils.getResourceString(name());
        }
    }

    public static enum ProcessedItemsType {
        UNSPECIFIED, HOSTS, DOMAINS;

        @Override
        public String toString() {
            // UNSPECIFIED renders as an empty string with no resource lookup, so nothing is shown
            // when no item kind was set.
            return !equals(UNSPECIFIED) ? ResourceUtils.getResourceString(name()) : "";
        }
    }

    private final MigrationTask task;
    private TaskState state;
    private long startTime;
    private long endTime;
    private ProcessedItemsType processedItemsType;
    private long totalItems;
    private long currentlyProcessedItems;
    private String message;
    private boolean visible;
    private HyperlinkActivator hyperlinkActivator;

    public MigrationTaskStatus(MigrationTask task) {
        this.task = task;
        this.state = TaskState.NOT_STARTED;
        // Start and end times both begin at construction time, so the span between them is zero
        // until one is changed.
        this.startTime = SystemTime.systemTime().getTime();
        this.endTime = startTime;
        this.processedItemsType = ProcessedItemsType.UNSPECIFIED;
        this.totalItems = 0;
        this.currentlyProcessedItems = 0;
        this.message = "";
        this.visible = true;
        this.hyperlinkActivator = null;
    }

    public MigrationTaskStatus(MigrationTaskStatus status) {
        // Shallow copy: the task and hyperlink activator are shared references, and the rest are
        // primitives, enums or strings.
        this.task = status.task;
        this.state = status.state;
        this.startTime = status.startTime;
        this.endTime = status.endTime;
        this.processedItemsType = status.processedItemsType;
        this.totalItems = status.totalItems;
        this.currentlyProcessedItems = status.currentlyProcessedItems;
        this.message = status.message;
        this.visible = status.visible;
        this.hyperlinkActivator = status.hyperlinkActivator;
    }

    public MigrationTask getTask() {
        return task;
    }

    public TaskState getTaskState() {
        return state;
    }

    public void setTaskState(TaskState value) {
        // Setting the current state again does nothing, so a repeated IN_PROGRESS does not reset
        // the start time. Entering IN_PROGRESS from any other state stamps a new start time.
        if (this.state != value) {
            this.state = value;
            if (value == TaskState.IN_PROGRESS) {
                this.startTime = SystemTime.systemTime().getTime();
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The end time changes only through this setter; until it is called it equals the construction
     * time.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public ProcessedItemsType getProcessedItemsType() {
        return processedItemsType;
    }

    public void setProcessedItemsType(ProcessedItemsType processedItemsType) {
        this.processedItemsType = processedItemsType;
    }

    public long getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(long value) {
        this.totalItems = value;
    }

    public long getCurrentlyProcessedItems() {
        return currentlyProcessedItems;
    }

    public void setCurrentlyProcessedItems(long value) {
        this.currentlyProcessedItems = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatusMessage() {
        // With a null or empty message the result is just the localized state. Otherwise it is
        // formatted as "state: cause." with the message passed through toCauseString.
        return StringUtils.isNullOrEmpty(message) ? state.toString() : String.format("%s: %s.",
                state, ResourceUtils.toCauseString(message));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public HyperlinkActivator getHyperlinkActivator() {
        return hyperlinkActivator;
    }

    public void setHyperlinkActivator(HyperlinkActivator activator) {
        this.hyperlinkActivator = activator;
    }

    @Override
    public String toString() {
        return "MigrationTaskStatus [state=" + state + ", startTime=" + startTime + ", endTime=" + endTime +
                ", totalItems=" + totalItems + ", currentlyProcessedItems=" + currentlyProcessedItems +
                ", message='" + message + '\'' + ", visible=" + visible +
                ", hyperlinkActivator=" + hyperlinkActivator +
                ", task=" + task + ']';
    }
}
