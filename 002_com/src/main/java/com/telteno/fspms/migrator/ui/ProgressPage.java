/*
 * Shows migration tasks in a two-column table (task name and status) and keeps it current as
 * MigrationStatusObserver callbacks arrive. Each callback passes its work as a Runnable to
 * EventQueueUtilities.invokeInEdt, where it updates the shared task list and a name-to-status-text
 * cache, then refills the table with only the visible tasks. For an in-progress task, the status
 * text is built from its processed and total counts plus an estimate of the time left.
 * Status-column hyperlinks encode "column.row", and hyperlinkActivated decodes that to reach the
 * task's activator. migrationFinished closes out pending tasks, switches the help text to done or
 * failed, and then either finishes the wizard or refreshes its state.
 */
package com.telteno.fspms.migrator.ui;

import com.telteno.common.awt.EventQueueUtilities;
import com.telteno.common.awt.FGridBagConstraints;
import com.telteno.common.awt.FGridBagLayout;
import com.telteno.common.awt.FScrollPane;
import com.telteno.common.awt.HyperlinkActivationListener;
import com.telteno.common.awt.table.item.AbstractItemProperty;
import com.telteno.common.awt.table.item.ItemItselfItemProperty;
import com.telteno.common.awt.table.item.ItemRenderingCustomizer;
import com.telteno.common.awt.table.item.ItemsTable;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.style.Style;
import com.telteno.common.util.ResourceUtils;
import com.telteno.common.util.time.SystemTime;
import com.telteno.fspms.migrator.MigrationStatusObserver;
import com.telteno.fspms.migrator.MigrationTask;
import com.telteno.fspms.migrator.MigrationTaskStatus;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

public final class ProgressPage  extends WizardPageBase implements MigrationStatusObserver, HyperlinkActivationListener, MouseMotionListener {
    
    private final Icon doneIcon = Style.getCommonButtonIcon("status-ok");
    private final Icon failedIcon = Style.getCommonButtonIcon("status-error");
    private final Icon warningIcon = Style.getCommonButtonIcon("status-warning");
    /**
     * Assigned in initTable, where the table becomes its image observer so the animated frames
     * repaint the rows that show it.
     */
    private ImageIcon progressIcon;

    /**
     * Starts with a space so it can be appended directly after an item type name.
     */
    private final String strProcessed = " " + ResourceUtils.getResourceString("processed");
    
    private final WizardPagePanel mainPanel;

    private ItemsTable<MigrationTask> tasksTable;
    /**
     * Only grows: migrationStarted appends whole lists and statusUpdated adds tasks it has not
     * seen, so tasks from an earlier run stay listed.
     */
    private List<MigrationTask> tasks = new ArrayList<MigrationTask>();
    /**
     * Keyed by task name, so tasks sharing a name also share one status text; access is
     * synchronized on the map itself.
     */
    private final Map<String, String> taskNameToVisualState = new HashMap<String, String>();
    private boolean closeWhenDone = false;
    /**
     * Mirrors the flag of the most recently updated task, starts true and is forced to false by
     * migrationFinished.
     */
    private boolean taskCanBeCanceled = true;

    public ProgressPage(PageController pageController) {
        super(new BorderLayout(), null, ResourceUtils.getResourceString("title"), pageController);
        // Must run before the scroll pane is built, because the scroll pane wraps tasksTable; the
        // tasks field is already initialised, so the fill inside it sees an empty list.
        initTable();

        mainPanel = new WizardPagePanel(false);
        mainPanel.setHelpText(ResourceUtils.getResourceString("help"));
        FScrollPane scrollPane = new FScrollPane(tasksTable);
        scrollPane.setPreferredSize(new Dimension(250, 70));
        mainPanel.getControlPanel().add(scrollPane, FGridBagLayout.getSharedConstraints(0, 0, 1, 1, 1.0, 1.0, FGridBagConstraints.Anchor.GB_CENTER, FGridBagConstraints.Fill.GB_BOTH, 0, 0, 0, 0));
        this.add(mainPanel, BorderLayout.CENTER);        
    }

    private void initTable(){

        // Column 0 holds the task name and column 1 holds the task itself; getObjectUri and
        // mouseMoved rely on these indices.
        tasksTable = new ItemsTable<MigrationTask>(
                "migrationTasksTable",
                Arrays.asList(
                        new AbstractItemProperty<MigrationTask>(ResourceUtils.getResourceString("migrationTask"), "TaskInfo") {
                            
                            @Override
                            public Object getValue(MigrationTask item) {
                                return item.getName();
                            }
                        },
                        
                        new ItemItselfItemProperty<MigrationTask>(ResourceUtils.getResourceString("migrationStatus"), "TaskStatus") {
                            
                            @Override
                            public String getVisualValueRepresentation(MigrationTask migrationTask){            
                                // Reads the cached text instead of the live status, so the cell
                                // only changes after setTaskStateStringRepresentation has run for
                                // this task's name.
                                return getTaskStateAsString(migrationTask);
                            }            
                        }
                )
        );

        tasksTable.setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN);
        tasksTable.setCellSelectionEnabled(false);
        tasksTable.setRowSelectionAllowed(false);
        tasksTable.setRowHeightToFitIcon(10);
        tasksTable.setName("migrationTasksTable");
        progressIcon = Style.getCommonIcon("revolver-16.gif", true);
        // Flushing resets the image, so it is rebuilt from its source the next time it is drawn.
        progressIcon.getImage().flush();
        progressIcon.setImageObserver(tasksTable);        
        tasksTable.addHyperlinkActivationListener(this);
        tasksTable.setTableObjectRenderingCustomizer(new ItemRenderingCustomizer<MigrationTask>() {

            @Override
            public int getObjectIconCount(Object obj) {
                // NOT_STARTED tasks report no icon; getObjectIcon has no case for that state and
                // would throw IllegalStateException if asked for one.
                if (obj instanceof MigrationTask && ((MigrationTask) obj).getStatus().getTaskState() != MigrationTaskStatus.TaskState.NOT_STARTED) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public Icon getObjectIcon(Object obj, int index, boolean selected) {
                MigrationTask task = (MigrationTask) obj;
                switch (task.getStatus().getTaskState()){
                    case IN_PROGRESS:
                        return progressIcon;

                    case WARNING:
                    case SKIPPED:
                        return warningIcon;
                        
                    // A canceled task counts as a failure, so it shows the failed icon.
                    case CANCELED:
                        return failedIcon;

                    case FAILED:
                        return failedIcon;

                    case SUCCEEDED:
                        return doneIcon;

                    default:
                        throw new IllegalStateException("Unknown MigrationTask status: "+task.getStatus());
                }
            }

            @Override
            public URI getObjectUri(Object obj, int row, int column) {
                // The name column never carries a link.
                if (column == 0){
                    return null;
                }
                try {
                    if ( !(obj instanceof MigrationTask) ){
                        return null;
                    } 

                    MigrationTask task = (MigrationTask) obj;
                    MigrationTaskStatus taskStatus = task.getStatus();
                    // A link exists only when there is both a message to click and an activator to
                    // run.
                    if ( StringUtils.isNullOrEmpty(taskStatus.getMessage()) || taskStatus.getHyperlinkActivator() == null){
                        return null;
                    }
                    // For example, column 1 and row 3 give the URI "1.3", which hyperlinkActivated
                    // splits on the dot.
                    return new URI(String.format("%d.%d", IntegerUtils.asInteger(column) , IntegerUtils.asInteger(row)));
                } catch (URISyntaxException e) {
                    return null;
                }
            }
        });

        fill(tasks);
        tasksTable.addMouseMotionListener(this);
    }

    public void migrationStarted(final List<MigrationTask> tasks) {
        
        EventQueueUtilities.invokeInEdt(new Runnable() {

            public void run() {
                // A null list is treated as an empty one.
                List<MigrationTask> newTasks = tasks != null ? tasks : new ArrayList<MigrationTask>();
                // Before the new tasks are appended, tasks from an earlier run that are still
                // NOT_STARTED or IN_PROGRESS are marked SUCCEEDED with an empty message, so they
                // stop showing as pending.
                setPendingTasksState(MigrationTaskStatus.TaskState.SUCCEEDED, "");
                ProgressPage.this.tasks.addAll(newTasks);
                fill(ProgressPage.this.tasks);
            }
        });
    }

    /**
     * Tasks that already reached a final state keep it; only pending ones take the given state,
     * and their cached text is refreshed.
     */
    private void setPendingTasksState(MigrationTaskStatus.TaskState state, String message){
        for (MigrationTask task: tasks){
            final MigrationTaskStatus.TaskState currentState = task.getStatus().getTaskState();
            if ( currentState == MigrationTaskStatus.TaskState.NOT_STARTED || currentState == MigrationTaskStatus.TaskState.IN_PROGRESS ){
                task.setTaskState(state, message);
                setTaskStateStringRepresentation(task);
            }
        }
    }

    public void statusUpdated(final MigrationTask task) {
            
        EventQueueUtilities.invokeInEdt(new Runnable() {

            public void run() {
                if ( !tasks.contains(task) ){
                    tasks.add(task);
                }
                setTaskStateStringRepresentation(task);
                fill(tasks);
                // The old flag is compared before it is overwritten, so the wizard is asked to
                // update only when the flag flips, for example from true to false.
                final boolean updateRequired = taskCanBeCanceled != task.isTaskCanBeCanceled();
                taskCanBeCanceled = task.isTaskCanBeCanceled();
                if ( updateRequired ){
                    getWizard().updateState();
                }
            }
        });
    }

    public void migrationFinished(){
        EventQueueUtilities.invokeInEdt(new Runnable() {

            @Override
            public void run() {
                boolean isSuccess = true;
                String helpMessage = ResourceUtils.getResourceString("helpMigrationDone");
                String helpSubtitle = ResourceUtils.getResourceString("titleMigrationDone");

                // The first FAILED or CANCELED task decides the outcome and ends the scan; WARNING
                // and SKIPPED tasks still count as success.
                for ( MigrationTask task: tasks){
                    final MigrationTaskStatus.TaskState state = task.getStatus().getTaskState();
                    if ( state == MigrationTaskStatus.TaskState.FAILED || state == MigrationTaskStatus.TaskState.CANCELED ){
                        isSuccess = false;
                        helpMessage = ResourceUtils.getResourceString("helpMigrationFailed");
                        helpSubtitle = ResourceUtils.getResourceString("titleMigrationFailed");
                        break;
                    }
                }
                // Any task still pending takes the overall outcome, with the final help message as
                // its status message.
                setPendingTasksState(isSuccess ? MigrationTaskStatus.TaskState.SUCCEEDED: MigrationTaskStatus.TaskState.FAILED, helpMessage);
                // Inherited flag that isProgressFinished exposes.
                progressIsFinished = true;
                taskCanBeCanceled = false;
                setSubTitle(helpSubtitle);
                mainPanel.setHelpText(helpMessage);
                mainPanel.repaint();
                // When setCloseWhenDone was called earlier, the wizard finishes on its own;
                // otherwise only its state is refreshed.
                if ( closeWhenDone ){
                    getWizard().finish();
                } else {
                    getWizard().updateState();
                }
            }
        });
    }

    /**
     * Hidden tasks stay in the list and the cache but get no row, so table row indices count
     * visible tasks only.
     */
    private void fill(List<MigrationTask> tasks) {
        ArrayList<MigrationTask> visibleTasks = new ArrayList<MigrationTask>();
        for (MigrationTask task: tasks){
            if ( task.getStatus().isVisible() ){
                visibleTasks.add(task);
            }
        }
        tasksTable.fill(visibleTasks);
    }

    private String getTaskStateAsString(MigrationTask task) {
        synchronized (taskNameToVisualState) {
            // Tasks that have no cache entry yet, such as ones just added by migrationStarted,
            // show an empty status.
            String result = taskNameToVisualState.get(task.getName());            
            return result != null ? result : "";
        }
    }
    
    private void setTaskStateStringRepresentation(MigrationTask migrationTask) {
        MigrationTaskStatus status = migrationTask.getStatus();
        final MigrationTaskStatus.TaskState state = status.getTaskState();
        String statusMessage;
        
        // In-progress tasks get count-based text, and every other state uses the status's own
        // message.
        if( state == MigrationTaskStatus.TaskState.IN_PROGRESS) {
            statusMessage = getProgressStatusMessage(status);
        } else {
            statusMessage = status.getStatusMessage();
        }
        
        synchronized (taskNameToVisualState) {
            taskNameToVisualState.put(migrationTask.getName(), statusMessage); 
        }
    }

    
    private String getProgressStatusMessage(MigrationTaskStatus status) {
        long totalItems = status.getTotalItems();
        long processedItems = status.getCurrentlyProcessedItems();
        
        // A non-empty type becomes the type with a leading space, followed by strProcessed, and it
        // is appended after the counts.
        String itemType = status.getProcessedItemsType().toString();
        if( !StringUtils.isNullOrEmpty(itemType)) {
            itemType = " " + itemType + strProcessed;            
        }
            
        // With a known total, processed 40 of 100 and no item type gives "40/100", followed by ",
        // " and the estimate when one is available.
        if ( totalItems > 0 ) {
            final String estimation = getEstimation(processedItems, totalItems, status.getStartTime());
            if ( !StringUtils.isNullOrEmpty(estimation) ){
                return String.format("%d/%d%s, %s", LongUtils.asLong(processedItems), LongUtils.asLong(totalItems), itemType, estimation);
            } else {
                return String.format("%d/%d%s", LongUtils.asLong(processedItems), LongUtils.asLong(totalItems), itemType);
            }
        } else if ( processedItems > 0 ){
            return String.format("%d%s", LongUtils.asLong(processedItems), itemType);
        } else {
            return "";
        }
    }

    private String getEstimation(long processedItems, long totalItems, long startTime){
        // These guards rule out division by zero, counts above the total, and a missing start
        // time.
        if ( processedItems > 0  && totalItems > 0 && processedItems <= totalItems && startTime > 0 ) {
            long elapsed = SystemTime.systemTime().getTime() - startTime;
            // 3*5000 is 15000 ms, so no estimate is shown during the first 15 seconds.
            if ( elapsed >= 3*5000) {
                // A linear extrapolation: at 20000 ms elapsed with 25 of 100 items done, the total
                // is 80000 ms, so 60000 ms remain.
                long remains = elapsed*totalItems/processedItems - elapsed;
                // Estimates of one second or less are dropped.
                if ( remains > 1000) {
                    return formatTimeSpan(remains);
                }
            }
        }
        return "";

    }
    
    private static final int MS_IN_SECOND   = 1000;
    private static final int MS_IN_MINUTE   = 60000;
    private static final int MS_IN_HOUR     = 3600000;
    
    /**
     * Splits the span into hours, minutes and seconds and appends each non-zero part from the
     * resources, then the "remains" text. For example, 3725000 ms gives 1 hour, 2 minutes and 5
     * seconds. Seconds are also shown when both hours and minutes are zero, and 0 ms returns an
     * empty string.
     */
    private static String formatTimeSpan(long ms){
        StringBuilder visibleValue = new StringBuilder(36);
        if ( ms != 0 ) {
            long hours = ms/MS_IN_HOUR;
            ms -= hours*MS_IN_HOUR;
            long min = ms/MS_IN_MINUTE;
            ms -= min*MS_IN_MINUTE;
            long sec = ms/MS_IN_SECOND;
            if ( hours != 0 ) {
                visibleValue.append(ResourceUtils.getResourceString("hours", LongUtils.asLong(hours))).append(' ');
            }
            if ( min != 0 ) {
                visibleValue.append(ResourceUtils.getResourceString("min", LongUtils.asLong(min))).append(' ');
            }
            if ( sec != 0 || ( hours == 0 && min == 0) ){
                visibleValue.append(ResourceUtils.getResourceString("sec", LongUtils.asLong(sec))).append(' ');
            }
            visibleValue.append(ResourceUtils.getResourceString("remains"));
            return visibleValue.toString().trim();
        } else {
            return "";
        }
    }

    /**
     * One-way: nothing in the page clears the flag again.
     */
    public void setCloseWhenDone(){
         this.closeWhenDone = true;
    }


    @Override
    public void hyperlinkActivated(URI uri, Point point) {

        try {
            // Reverses the "column.row" format from getObjectUri; if either part is not a number,
            // the FNumberFormatException is caught and nothing happens.
            String[] uriParts = uri.toString().split("\\.");      
            int column = IntegerUtils.parseInt(uriParts[0]);
            int row = IntegerUtils.parseInt(uriParts[1]);
            MigrationTask task = (MigrationTask) tasksTable.getValueAt(row, column);
            MigrationTaskStatus taskStatus = task.getStatus();
            if ( taskStatus.getHyperlinkActivator() != null ){
                // The activator receives this page.
                taskStatus.getHyperlinkActivator().activate(this);
            }
        } catch (FNumberFormatException e) {
            //ignore
        }
    }

    /**
     * Empty; MouseMotionListener requires it, and dragging does not affect the cursor.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Shows a hand cursor over the status column when the task under the pointer has an
        // activator; every other position falls through to the default cursor.
        int column = tasksTable.columnAtPoint(e.getPoint());
        if (column == 1){                
            int row = tasksTable.rowAtPoint(e.getPoint());
            Object obj = tasksTable.getValueAt(row, column);
            if ( obj instanceof MigrationTask) {
                MigrationTask task = (MigrationTask) obj;
                if ( task.getStatus().getHyperlinkActivator() != null ) {
                    tasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    return;
                }
            }
        }
        tasksTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));        
    }
    
    public boolean isTaskCanBeCanceled(){
        return taskCanBeCanceled;
    }
}
