/*
 * Turns one page of alert rows into search documents: it reads alerts with an id above startingId
 * in ascending order, at most limit rows, and feeds each row to the builder. Every row's id is
 * reported through lastId, so the caller can start the next page from it. A row whose oid and
 * message yield alert data becomes an "alert" document of common fields, alert fields and the
 * alert type's own fields; any other row is reported as skipped. The oid_id column becomes an oid
 * string through the dictionary taken from the repository at construction.
 */
package com.telteno.fspms.service.search.index;

import com.telteno.common.util.time.DateExtensionsKt;
import com.telteno.fspms.api.hostmessage.AlertSource;
import com.telteno.fspms.api.hostmessage.Severity;
import com.telteno.fspms.api.hostmessage.alerts.Alert;
import com.telteno.fspms.api.hostmessage.alerts.AlertData;
import com.telteno.fspms.api.hostmessage.alerts.AlertTypeExtensionsKt;
import com.telteno.fspms.api.search.AlertField;
import com.telteno.fspms.api.search.CommonField;
import com.telteno.fspms.api.search.DocTypesKt;
import com.telteno.fspms.api.search.SolrDocumentBuilder;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.oid.OidRepository;

import java.util.Optional;

import org.apache.commons.collections4.BidiMap;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Retrieves alert documents from database and passes them to a document builder.
 */
@Component
public class AlertDocumentsRetriever {

    private final DbOperations dbOperations;
    private final BidiMap<Integer, String> oidDictionary;

    public AlertDocumentsRetriever(DbOperations dbOperations, OidRepository oidRepository) {
        this.dbOperations = dbOperations;
        this.oidDictionary = oidRepository.getOidDictionary();
    }

    @Transactional(readOnly = true)
    public void retrieveAlertDocuments(long startingId, int limit, SolrDocumentBuilder builder) {
        // Columns are read by position below, so their order here matters: 4 is node_path, 5
        // domain_id, 6 severity and 7 user_name, while time is read by name. The LEFT JOIN keeps
        // alerts with no matching domain_tree row, which then have a null node path. The two
        // placeholders take startingId and limit in that order.
        dbOperations.query("SELECT alerts.id, oid_id, non_localized_message, node_path, domain_id," +
                        " severity, user_name, time" +
                        " FROM alerts" +
                        " LEFT JOIN domain_tree ON alerts.domain_id = domain_tree.id" +
                        " WHERE alerts.id > ? ORDER BY id LIMIT ?",
                (RowCallbackHandler) rs -> {
                    long id = rs.getLong(1);
                    // Recorded before the alert data check so that skipped rows still move the
                    // page forward; with startingId 100, limit 3 and rows 101 to 103, lastId ends
                    // at 103 even if row 103 is skipped.
                    builder.lastId(id);

                    String oid = oidDictionary.get(rs.getInt(2));
                    String nonLocalizedMessage = rs.getString(3);

                    Optional<AlertData> optionalAlertData =
                            Alert.getAlertData(oid, nonLocalizedMessage);
                    if (optionalAlertData.isPresent()) {
                        AlertData alertData = optionalAlertData.get();

                        builder.startDocument("alert", id);

                        // The domain field holds the node path from domain_tree, and the host
                        // field is built from the alert's domain_id.
                        builder.field(CommonField.DOMAIN_ID, rs.getString(4));
                        builder.field(CommonField.HOST_ID, DocTypesKt.hostId(rs.getLong(5)));

                        builder.field(AlertField.TIMESTAMP, DateExtensionsKt.formatToUTC(rs.getLong("time")));
                        builder.field(AlertField.ALERT_SOURCE, getSimplifiedAlertSource(oid));
                        builder.field(AlertField.ALERT_EVENT, AlertTypeExtensionsKt.getEventId(oid));
                        builder.field(AlertField.ALERT_ACTION, alertData.getActionId(oid));
                        builder.field(AlertField.ALERT_SEVERITY,
                                Severity.getSeverityByLevel(rs.getInt(6)).getNameKey());

                        builder.field(AlertField.USER, rs.getString(7));

                        // Type-specific fields come after the common ones and must be added before
                        // endDocument closes the document.
                        alertData.getFields(builder);

                        builder.endDocument();
                    } else {
                        builder.skipped();
                    }
                }, startingId, limit);
    }

    /**
     * Folds the on-demand scanner and disinfect component ids into the on-access scanner id, so
     * all three report one source; any other component id is returned unchanged.
     */
    private String getSimplifiedAlertSource(String oid) {
        String componentId = AlertTypeExtensionsKt.getComponentId(oid);
        if (componentId.equals(AlertSource.ON_DEMAND_SCANNER.getId()) ||
                componentId.equals(AlertSource.ON_DISINFECT.getId())) {
            return AlertSource.ON_ACCESS_SCANNER.getId();
        }
        return componentId;
    }
}
