/*
 * Holds a scan report read from JSON by Jackson. The creator sets the required end time and
 * source, and the other fields are filled by their JSON names, with unknown properties ignored.
 * Getters scale the stored times by 1000, build resource keys from the source and scheduled task,
 * and substitute empty lists for absent infected and skipped objects. getSeverity grades the
 * report from its infected objects using a predicate the caller supplies.
 */
package com.telteno.fspms.api.hostmessage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeBaseAlert;
import com.telteno.fspms.api.hostmessage.ess.EssObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DisReport {

    /**
     * Both times are stored as received and multiplied by 1000 only in the getters, so a stored
     * 1700 is returned as 1700000.
     */
    @JsonProperty("start_time")
    private long startTime;
    /**
     * endTime and source carry no field annotation because the creator fills them from "end_time"
     * and "source".
     */
    private long endTime;
    private String source;
    @JsonProperty("targets")
    private List<String> targetPaths;
    @JsonProperty("target_mailboxes")
    private String targetMailboxes;
    @JsonProperty("target_public_folders")
    private String targetPublicFolders;
    @JsonProperty("exclusions")
    private List<String> exclusions;
    @JsonProperty("scheduled_task")
    private String scheduledTask;
    @JsonProperty("scan_count")
    private long scanCount;
    @JsonProperty("infected_objects")
    private List<InfectedObject> infectedObjects;

    @JsonProperty("skipped_objects")
    private List<SkippedObject> skippedObjects;

    @JsonProperty("engines")
    private List<Engine> engines;

    public long getStartTime() {
        return startTime * 1000;
    }

    public long getEndTime() {
        return endTime * 1000;
    }

    public String getSource() {
        // The constructor has already lowercased source, so "Manual" becomes the key
        // "manual.report.source".
        return source + ".report.source";
    }

    @JsonCreator
    public DisReport(@JsonProperty(value = "end_time", required = true) long endTime,
                     @JsonProperty(value = "source", required = true) String source) {
        this.endTime = endTime;
        this.source = StringUtils.toLowerCase(source);
    }

    public List<String> getTargetPaths() {
        return targetPaths;
    }

    public String getTargetMailboxes() {
        return targetMailboxes;
    }

    public String getTargetPublicFolders() {
        return targetPublicFolders;
    }

    public List<String> getExclusions() {
        return exclusions;
    }

    public String getScheduledTask() {
        return scheduledTask;
    }

    public long getScanCount() {
        return scanCount;
    }

    /**
     * The predicate counts the infected objects that should not be treated as infected. If any
     * object is left over, the result is SECURITY_ALERT, otherwise WARNING, and a null or empty
     * list gives INFO. For example, with 3 objects of which 2 are accepted, 3 > 2 gives
     * SECURITY_ALERT, and with all 3 accepted it gives WARNING.
     */
    public Severity getSeverity(Predicate<InfectedObject> notInfectedObjectPredicate) {
        if (!Objects.isNull(infectedObjects) && !infectedObjects.isEmpty()) {
            long notInfectedObjects = infectedObjects.stream()
                    .filter(notInfectedObjectPredicate)
                    .count();

            return infectedObjects.size() > notInfectedObjects ? Severity.SECURITY_ALERT : Severity.WARNING;
        }
        return Severity.INFO;
    }

    public List<InfectedObject> getInfectedObjects() {
        // A clean scan has no infected_objects; it counts as an empty list, as skipped_objects does.
        return infectedObjects == null ? Collections.emptyList() : infectedObjects;
    }

    public List<Map.Entry<String, List<Map.Entry<String, List<Map.Entry<String, String>>>>>> toPropertyMap() {
        return Collections.emptyList();
    }

    public String getTitleKey() {
        // Gives "title" without a scheduled task and "title.scheduled" with one.
        return "title" + (Objects.isNull(scheduledTask) ? "" : ".scheduled");
    }

    public boolean canHaveInfections() {
        return true;
    }

    /**
     * Unknown JSON properties are ignored here as well.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InfectedObject {

        /**
         * action and infection have no field annotation because the creator sets them. Both are
         * required in the JSON.
         */
        public AlertAction action;
        public String infection;
        @JsonProperty("name")
        public String name;
        @JsonProperty("is_failed")
        public boolean isFailed;
        @JsonProperty("is_system")
        public boolean isSystem;
        @JsonProperty("is_mailbox")
        public boolean isMailbox;
        @JsonProperty("qid")
        public String quarantineId;
        @JsonProperty("alert_type")
        public EssObjectType essObjectType;
        @JsonProperty("source")
        public String senderAddress;
        @JsonProperty("destination")
        public String recipientAddress;
        @JsonProperty("subject")
        public String subject;
        @JsonProperty("size")
        public String attachmentSize;
        @JsonProperty("direction")
        public ExchangeBaseAlert.DirectionType direction;

        @JsonCreator
        public InfectedObject(@JsonProperty(value = "action", required = true) String action,
                              @JsonProperty(value = "infection", required = true) String infection) {
            this.infection = infection;
            // The action text goes through AlertAction.forValue, so an unrecognized action becomes
            // UNKNOWN instead of failing deserialization.
            this.action = AlertAction.forValue(action);
        }
    }

    public List<SkippedObject> getSkippedObjects() {
        // A null list is replaced by the immutable empty list and stored, so later calls return
        // that same instance, and adding to it throws UnsupportedOperationException.
        if (skippedObjects == null) {
            skippedObjects = Collections.emptyList();
        }
        return skippedObjects;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SkippedObject {
        @JsonProperty("name")
        public String name;
        @JsonProperty("reason")
        public String reason;
    }

    /**
     * Unlike infected and skipped objects, engines, targets and exclusions are returned as stored,
     * so they are null when the JSON omits them.
     */
    public List<Engine> getEngines() {
        return engines;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Engine {
        @JsonProperty("db_date")
        public String dbDate;
        @JsonProperty("engine")
        public String engine;
        @JsonProperty("version")
        public String version;
    }

}
