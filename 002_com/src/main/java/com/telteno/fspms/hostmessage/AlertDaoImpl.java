/*
 * Writes an alert as one row of the alerts table and, when its OID identifies an infection alert,
 * adds a second row to infection_alerts that references the new alert id. Before the insert, the
 * alert's OID string is registered in the OID dictionary, so the row stores the dictionary's
 * integer id instead of the string. The two-argument save links a report only after checking that
 * exactly one reports row has that id. The three-argument save stores whatever report id it is
 * given.
 */
package com.telteno.fspms.hostmessage;

import com.telteno.common.lang.AssertUtils;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.hostmessage.Alert;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.db.OidDictionary;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.jdbc.core.simple.SimpleJdbcInsertOperations;

public class AlertDaoImpl implements AlertDao {

    /**
     * Turns the message parameter array into one JSON string for the message_params column.
     */
    private final Gson gson = new Gson();

    private final DbOperations dbOperations;
    private final OidDictionary oidDictionary;
    private final SimpleJdbcInsertOperations insertIntoAlertTable;
    private final SimpleJdbcInsertOperations insertIntoInfectionAlertTable;

    /**
     * Creates a new instance and initializes the instance.
     *
     * @param dbOperations the {@link DbOperations} object that provides access to the database.
     * @param oidDictionary  the object that stores database copy of OID strings, not {@code null}.
     */
    @Inject
    public AlertDaoImpl(DbOperations dbOperations, OidDictionary oidDictionary) {
        AssertUtils.checkParamIsNotNull(oidDictionary);
        AssertUtils.checkParamIsNotNull(dbOperations);

        this.dbOperations = dbOperations;
        this.oidDictionary = oidDictionary;
        // Both inserts are built once and reused for every save; the alerts insert reads back the
        // database-generated id, which the infection row then uses as alert_id.
        this.insertIntoAlertTable = dbOperations.createInsert()
                .withTableName("alerts").usingGeneratedKeyColumns("id");
        this.insertIntoInfectionAlertTable = dbOperations.createInsert()
                .withTableName("infection_alerts");
    }

    /**
     * The report id from the alert is checked against the reports table first, so a report id with
     * no matching row is stored as null.
     */
    public long saveAlert(long domainId, Alert alert) {
        return saveAlert(domainId, alert, getLinkedReportIfAvailable(alert));
    }

    public long saveAlert(long domainId, Alert alert, Long reportId) {
        // Registers the alert's OID in the dictionary and gets back its integer id, which is
        // written to the oid_id column.
        Map<String, Integer> oidToId = oidDictionary.registerNewOids(Collections.singletonList(alert.getOid()));
        long alertId = insertIntoAlertTable.executeAndReturnKey(FCollections.asMap(
                FCollections.entry("domain_id", domainId),
                FCollections.entry("oid_id", oidToId.get(alert.getOid())),
                FCollections.entry("severity", IntegerUtils.asInteger(alert.getSeverity().getLevel())),
                FCollections.entry("time", LongUtils.asLong(alert.getTime())),
                FCollections.entry("message_params", gson.toJson(alert.getMessageParams())),
                FCollections.entry("non_localized_message", alert.getNonLocalizedMessage()),
                FCollections.entry("user_name", alert.getUserName()),
                FCollections.entry("trap_count", LongUtils.asLong(alert.getTrapCount())),
                FCollections.entry("report_id", reportId),
                FCollections.entry("ack", alert.isAck())
        )).longValue();

        // Returns null for OIDs that are not infection alerts; in that case only the alerts row is
        // written.
        InfectionAlert infectionAlert = InfectionAlert.isInfectionAlert(alert.getOid());
        if(infectionAlert != null) {
            // The object description, infection name and action are all taken from the alert's
            // message parameters by the InfectionAlert definition.
            insertIntoInfectionAlertTable.execute(FCollections.asMap(
                    FCollections.entry("alert_id", LongUtils.asLong(alertId)),
                    FCollections.entry("object_type", IntegerUtils.asInteger(infectionAlert.getObjectType().getId())),
                    FCollections.entry("object_description", infectionAlert.getObjectDescription(alert.getMessageParams())),
                    FCollections.entry("infection_name", infectionAlert.getInfectionName(alert.getMessageParams())),
                    FCollections.entry("action_performed", IntegerUtils.asInteger(infectionAlert.getActionPerformed(alert.getMessageParams()).getId()))
            ));
        }
        return alertId;
    }

    /**
     * Returns the alert's report id only if the count query finds exactly one row; a missing id or
     * a count of zero gives null.
     */
    private Long getLinkedReportIfAvailable(Alert alert) {
        Long reportId = alert.getReportId();
        if (reportId != null) {
            int rowCount = dbOperations.queryForObject(
                    "SELECT count(*) FROM reports WHERE id=?",
                    Integer.class, reportId);
            if (rowCount == 1) {
                return reportId;
            }
        }
        return null;
    }
}
