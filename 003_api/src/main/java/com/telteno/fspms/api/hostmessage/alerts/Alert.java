/*
 * Represents an alert from a host as a host message with message parameters, a non-localized
 * message, a trap count and an optional DisReport id. Alerts built from a DisReport infected
 * object get a dotted alert type from the report source and object. They also get an AlertData
 * payload stored as JSON in the non-localized message, and a severity looked up in
 * AlertDataMetaInfo.ALERT_TYPES. The same table later maps an alert's oid back to its payload
 * class, so getAlertData and getInfectionData can parse that JSON. Message parameters arrive
 * either as an array or as JSON that is parsed on first use and cached.
 */
package com.telteno.fspms.api.hostmessage.alerts;

import com.telteno.common.json.util.JsonUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.Oid;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspms.api.hostmessage.AlertAction;
import com.telteno.fspms.api.hostmessage.DisReport;
import com.telteno.fspms.api.hostmessage.HostMessage;
import com.telteno.fspms.api.hostmessage.ScanningReport;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeBaseAlert;
import com.telteno.fspms.api.hostmessage.alerts.exchange.ExchangeInfectionAlert;
import com.telteno.fspms.api.hostmessage.alerts.exchange.FailedToQuarantineMessage;
import com.telteno.fspms.api.mib.AlertMibNode;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

public final class Alert extends HostMessage {

    private static final long serialVersionUID = -4238256823322291967L;

    /**
     * Matches an oid ending in a dot and the lowercase name of any AlertAction constant; group 1
     * holds that name for getAction.
     */
    private static final Pattern ACTION_PATTERN = Pattern.compile(
          ".*\\.("
        + Stream.of(AlertAction.values())
                .map(action -> StringUtils.toLowerCase(action.name()))
                .collect(Collectors.joining("|"))
        + ")"
    );

    /**
     * Message parameters encoded to json.
     */
    private final String messageParamsInJson;

    /**
     * Non-localized (on server) alert, with source parameters specified (<code>@repetitions@, @daysleft@</code>) and parameters not parametrized (<code>@parameter@</code>).
     */
    private final String nonLocalizedMessage;

    /**
     * Number of traps this (or equivalent) alert was sent by host.
     */
    private final long trapCount;

    /**
     * Reference to related dis report.
     */
    private final long reportId;

    /**
     * Set directly by the array constructor, or filled from messageParamsInJson by
     * getMessageParamsInternal on first use, which is why it is not final.
     */
    private String[] messageParams;

    public static String getLocalizedAction(String action) {
        String localized = ResourceUtils.getOptionalResourceString("action." + action);
        // An empty lookup result counts as missing and falls back to the action.unknown text.
        return !localized.isEmpty() ? localized : ResourceUtils.getResourceString("action.unknown");
    }

    public static Severity getSeverity(String alertType){
        // Alert types not registered in ALERT_TYPES get SECURITY_ALERT, the highest severity.
        return Optional.ofNullable(AlertDataMetaInfo.ALERT_TYPES.get(alertType))
                       .map(AlertDataMetaInfo::getSeverity)
                       .orElse(Severity.SECURITY_ALERT);
    }

    public static boolean isDisAlertType(String oid) {
        return AlertDataMetaInfo.ALERT_TYPES.containsKey(oid);
    }

    public static boolean isInfectionAlert(DisReport.InfectedObject infectedObject, String source) {
        // True only if the built type is registered and its metadata marks it as an infection.
        String alertType = buildAlertType(source, infectedObject);
        return AlertDataMetaInfo.ALERT_TYPES.containsKey(alertType) && AlertDataMetaInfo.ALERT_TYPES.get(alertType).getInfection();
    }

    public static Alert buildAlertFromReport(DisReport.InfectedObject infectedObject, String source, long time, long reportId) {
        AlertData alertData = buildAlertData(source, infectedObject);
        String alertType = buildAlertType(source, infectedObject);

        // Report alerts have no user, no positional parameters and a trap count of 0. The payload
        // goes into the non-localized message as JSON, and getAlertData later reads it back with
        // the class registered for alertType.
        return new Alert(false,
                getSeverity(alertType),
                time,
                null,
                alertType,
                ArrayUtils.EMPTY_STRING_ARRAY,
                JsonUtils.toJson(alertData),
                0,
                reportId);
    }

    public static Set<String> getDisAlertOids() {
        return AlertDataMetaInfo.ALERT_TYPES.keySet();
    }

    private static String buildAlertType(String source, DisReport.InfectedObject infectedObject) {
        // Sources that are neither ods nor essOds leave the type empty.
        String alertType = "";
        if (ScanningReport.onDemandScanning(source)) {
            // For ods sources, failed objects give on_access_scanner.error. Others give
            // on_access_scanner.system_infection. or file_infection., followed by the object's
            // action converted by toAlertAction.
            alertType = "on_access_scanner.";
            if (infectedObject.isFailed) {
                alertType += "error";
            } else {
                alertType += infectedObject.isSystem ? "system_infection." : "file_infection.";
                alertType += infectedObject.action.toAlertAction();
            }
        } else if (ScanningReport.essOnDemandScanning(source)) {
            alertType = "fsav_for_exchange.";
            // Scanning errors and failed quarantines get fixed suffixes; every other ESS type
            // gives its id, a dot and the converted action.
            switch (infectedObject.essObjectType) {
                case SCANNING_ERROR:
                    alertType += "scanning.error";
                    break;
                case QUARANTINE_FAILED:
                    alertType += "quarantine.message.failed";
                    break;
                default:
                    alertType += infectedObject.essObjectType.getId() + '.' + infectedObject.action.toAlertAction();
            }
        }
        return alertType;
    }

    private static AlertData buildAlertData(String source, DisReport.InfectedObject infectedObject) {
        // Mirrors the ods branches of buildAlertType: failed objects give OnAccessError, system
        // objects SystemInfection, and the rest FileInfection.
        if (ScanningReport.onDemandScanning(source)) {
            if (infectedObject.isFailed) {
                return OnAccessError.getInstance(infectedObject.isSystem, infectedObject.name);
            } else if (infectedObject.isSystem) {
                return SystemInfection.getInstance(infectedObject.infection, infectedObject.name);
            } else {
                return FileInfection.getInstance(infectedObject.name, infectedObject.infection);
            }
        } else {
            // Every source that is not ods lands here, so essObjectType is read for it.
            switch (infectedObject.essObjectType) {
                case SCANNING_ERROR:
                case ATTACHMENT:
                case SUSPICIOUS:
                case RESTORED:
                    return ExchangeBaseAlert.getInstance(
                            infectedObject.senderAddress,
                            infectedObject.recipientAddress,
                            infectedObject.subject,
                            infectedObject.infection,
                            infectedObject.quarantineId,
                            infectedObject.name,
                            infectedObject.attachmentSize,
                            infectedObject.direction);
                case QUARANTINE_FAILED:
                    return FailedToQuarantineMessage.getInstance(
                            infectedObject.senderAddress,
                            infectedObject.recipientAddress,
                            infectedObject.subject,
                            infectedObject.infection);
                case RESTORING_ERROR:
                    // When the object has no quarantine id, or its id is None in any letter case,
                    // the infection slot carries the localized notQuarantined text instead of the
                    // infection name.
                    return ExchangeBaseAlert.getInstance(
                            infectedObject.senderAddress,
                            infectedObject.recipientAddress,
                            infectedObject.subject,
                            infectedObject.quarantineId == null || infectedObject.quarantineId.equalsIgnoreCase("None")
                                    ? ResourceUtils.getResourceString("notQuarantined") : infectedObject.infection,
                            infectedObject.quarantineId,
                            infectedObject.name,
                            infectedObject.attachmentSize,
                            infectedObject.direction);
                default:
                    // Remaining ESS types use the infection payload.
                    return ExchangeInfectionAlert.getInstance(infectedObject.senderAddress,
                            infectedObject.recipientAddress,
                            infectedObject.subject,
                            infectedObject.infection,
                            infectedObject.quarantineId,
                            infectedObject.name,
                            infectedObject.attachmentSize,
                            infectedObject.direction);
            }
        }
    }

    public Alert(boolean ack, Severity severity, long time, String userName, String oid, String[] messageParams, String nonLocalizedMessage, long trapCount, Long reportId) {
        // Parameters are copied from the caller's array and no JSON form is kept. A null severity
        // throws NullPointerException, and a null report id is stored as -1.
        super(-1, -1, ack, Objects.requireNonNull(severity), time, oid, userName);
        this.messageParams = messageParams.clone();
        this.messageParamsInJson = null;
        this.nonLocalizedMessage = nonLocalizedMessage;
        this.trapCount = trapCount;
        this.reportId = reportId != null ? reportId : -1;
    }

    public Alert(long id, long domainId, boolean ack, Severity severity, long time, String userName, String oid, String messageParamsInJson, String nonLocalizedMessage, long trapCount, Long reportId) {
        // Here the parameters stay as JSON, which must not be null, and getMessageParamsInternal
        // parses them later.
        super(id, domainId, ack, Objects.requireNonNull(severity), time, oid, userName);
        this.messageParamsInJson = Objects.requireNonNull(messageParamsInJson);
        this.messageParams = null;
        this.nonLocalizedMessage = nonLocalizedMessage;
        this.trapCount = trapCount;
        this.reportId = reportId != null ? reportId : -1;
    }

    /**
     * Sets only id and domain; trap count is 0, message and JSON parameters are null, and there is
     * no report.
     */
    public Alert(long id, long domainId) {
        super(id, domainId);
        this.trapCount = 0;
        this.nonLocalizedMessage = null;
        this.messageParamsInJson = null;
        this.reportId = -1;
    }

    public String[] getMessageParams() {
        // Returns a copy so the cached array stays unchanged.
        return getMessageParamsInternal().clone();
    }

    /**
     * Internal method to parse string messages from Json on first use.
     */
    private String[] getMessageParamsInternal() {
        if (this.messageParams == null) {
            // A null parse result is replaced by an empty array, so after the first call the field
            // is never null and parsing is not repeated.
            this.messageParams = Optional.ofNullable(JsonUtils.fromJsonQuietly(this.messageParamsInJson, String[].class)).orElse(ArrayUtils.EMPTY_STRING_ARRAY);
        }
        return this.messageParams;
    }

    public boolean isDisAlert() {
        return isDisAlertType(getOid());
    }

    public boolean isInfectionAlert() {
        // Same rule as the static isInfectionAlert, applied to this alert's oid.
        return AlertDataMetaInfo.ALERT_TYPES.containsKey(getOid()) && AlertDataMetaInfo.ALERT_TYPES.get(getOid()).getInfection();
    }

    public AlertAction getAction() {
        Matcher matcher = ACTION_PATTERN.matcher(this.getOid());
        // matches needs the whole oid to fit the pattern, so an action name that is not at the end
        // does not count.
        if (matcher.matches()) {
            return AlertAction.forValue(matcher.group(1));
        }
        return AlertAction.UNKNOWN;
    }

    public Optional<AlertData> getAlertData() {
        return getAlertData(getOid(), getNonLocalizedMessage());
    }

    public static Optional<AlertData> getAlertData(String oid, String json) {
        // An oid missing from ALERT_TYPES gives an empty result, and a null parse result also
        // becomes empty through Optional.map.
        return Optional.ofNullable(AlertDataMetaInfo.ALERT_TYPES.get(oid))
                .map(AlertDataMetaInfo::getClazz)
                .map(clazz -> (AlertData) JsonUtils.fromJsonQuietly(json, clazz));
    }

    public static String[] getMessageParamsForDisAlert(String oid, String json) {
        return getAlertData(oid, json).map(AlertData::getMessageParams).orElse(ArrayUtils.EMPTY_STRING_ARRAY).clone();
    }

    public Optional<InfectionData> getInfectionData() {
        // Only payloads implementing InfectionData pass. Each is given the alert type so it can
        // derive its infection name, as DeepGuardBlock does.
        return getAlertData().filter(alertData -> alertData instanceof InfectionData)
                .map(data -> ((InfectionData)data).initializeByAlertType(getOid()));
    }

    public String[] getMessageParamsForDisAlert() {
        String[] params = getAlertData().map(AlertData::getMessageParams).orElse(ArrayUtils.EMPTY_STRING_ARRAY);
        return params.clone();
    }

    public String getProductOid() {
        String productOid = Oid.getProductOid(getOid());
        // Falls back to the whole oid when Oid.getProductOid returns null.
        return productOid != null ? productOid : getOid();
    }

    public int getTrapNumber() { return new Oid(getOid()).getId(); }

    /**
     * Non-localized (on server) alert, with source parameters specified (<code>@repetitions@, @daysleft@</code>) and parameters unspecified (<code>&lt;unknown parameter&gt;</code>).
     *
     * @return Non-localized alert, with specified source parameters and unspecified alert parameters.
     */
    @Deprecated
    public String getParametrizedNonLocalizedMessage() {
        try {
            // A blank message is returned as stored. Otherwise parametrizeMessage gets the
            // parameters and <unknown parameter> as the filler, and an IllegalArgumentException
            // from it also leads to the stored message.
            if ( !StringUtils.isBlank(nonLocalizedMessage) ) {
                return AlertMibNode.parametrizeMessage(nonLocalizedMessage, getMessageParamsInternal(), "<unknown parameter>");
            }
        } catch (IllegalArgumentException ignore) {}
        return nonLocalizedMessage;
    }

    public String getNonLocalizedMessage() { return nonLocalizedMessage; }

    public long getTrapCount() {
        return trapCount;
    }

    public Long getReportId() {
        // Turns the -1 sentinel back into null, so a stored id of -1 reads as no report.
        return reportId != -1 ? reportId : null;
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}
