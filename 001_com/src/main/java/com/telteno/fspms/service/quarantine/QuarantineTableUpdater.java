/*
 * Syncs the quarantine table rows for one device with the quarantine table in a status report from
 * that device. doUpdateStatus stores the device id and parses each row of the table under
 * QUARANTINE_TABLE_OID into newQuarantine, dropping rows that are too short or fail validation.
 * applyChanges then diffs that set against the rows stored for the device: it deletes the ones no
 * longer reported and inserts the new ones, or deletes everything for the device when the report
 * had no table or an empty one. The two calls share computerId, quarantineTableReceived and
 * newQuarantine, so doUpdateStatus must run before applyChanges.
 */
package com.telteno.fspms.service.quarantine;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.fspms.api.quarantine.QuarantinedObject;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.status.AbstractDbStatusUpdater;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowCallbackHandler;

public class QuarantineTableUpdater extends AbstractDbStatusUpdater {

    public static final String QUARANTINE_TABLE_OID = "1.3.6.1.4.1.2213.12.2.240.200.100";
    /**
     * Zero-based cell positions within one status row; a row is used only if it has more than
     * INFECTION_NAME_COLUMN cells, and the reboot cell is optional.
     */
    public static final int OBJECT_ID_COLUMN = 0;
    public static final int OBJECT_TYPE_COLUMN = 4;
    public static final int SPYWARE_TYPE_COLUMN = 9;
    public static final int FILE_PATH_COLUMN = 13;
    public static final int INFECTION_NAME_COLUMN = 14;
    public static final int REBOOT_PENDING_COLUMN = 15;

    /**
     * A set, so rows that are equal as QuarantinedObject collapse into one insert.
     */
    private final Set<QuarantinedObject> newQuarantine = new HashSet<>();
    private Long computerId;
    private boolean quarantineTableReceived = false;

    public QuarantineTableUpdater(DbOperations dbOperations) {
        super(dbOperations);
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        computerId = device.getId();
        List<String[]> quarantineTable = getTableFromStatus(statusData, QUARANTINE_TABLE_OID);

        // A missing table and an empty table are treated the same, and both make applyChanges
        // delete every stored row for the device.
        quarantineTableReceived = quarantineTable != null && !quarantineTable.isEmpty();
        if (quarantineTableReceived) {
            quarantineTable.forEach(this::addQuarantineObject);
        }
    }

    /**
     * Any IllegalArgumentException raised by the checks drops only the current row; for example, a
     * row with a blank infection name or a non-numeric object type is skipped and the rest are
     * still added.
     */
    private void addQuarantineObject(String... row) {
        try {
            if (isNewQuarantineTable(row)) {
                String infectionName = row[INFECTION_NAME_COLUMN];
                checkNotNullOrEmpty(infectionName);
                String filePath = StringUtils.normalizeNullToEmpty(row[FILE_PATH_COLUMN]);
                String spywareType = StringUtils.normalizeNullToEmpty(row[SPYWARE_TYPE_COLUMN]);
                // A 15-cell row has indexes 0 to 14 and so no reboot cell, which gives false;
                // Boolean.parseBoolean is true only for "true", ignoring case.
                boolean rebootPending = (row.length > REBOOT_PENDING_COLUMN) && Boolean.parseBoolean(row[REBOOT_PENDING_COLUMN]);
                newQuarantine.add(new QuarantinedObject(getObjectType(row), infectionName, filePath, spywareType, getObjectId(row), rebootPending));
            }
        } catch (IllegalArgumentException e) {
            // Ignore invalid quarantined objects
        }
    }

    /**
     * A row needs at least 15 cells so that index 14 can be read; a 10-cell row returns false and
     * is skipped without error.
     */
    private boolean isNewQuarantineTable(String[] values) {
        return values.length > INFECTION_NAME_COLUMN;
    }

    private void checkNotNullOrEmpty(String value) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A parse failure is rethrown as IllegalArgumentException so that addQuarantineObject's catch
     * drops the row.
     */
    private int getObjectType(String[] values) {
        try {
            return IntegerUtils.parseInt(values[OBJECT_TYPE_COLUMN]);
        } catch (FNumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Blank and zero both map to null: "" gives null, "0" gives null, "17" gives 17, and "x"
     * throws, which drops the row.
     */
    private Integer getObjectId(String[] values) {
        if (StringUtils.isBlank(values[OBJECT_ID_COLUMN])) {
            return null;
        }
        try {
            int value = IntegerUtils.parseInt(values[OBJECT_ID_COLUMN]);
            return value != 0 ? value : null;
        } catch (FNumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public void applyChanges() {
        if (quarantineTableReceived) {
            Set<QuarantinedObject> oldQuarantine = getHostQuarantine(computerId);
            // Set.remove returns true when a stored entry equals the reported one, so matches
            // leave oldQuarantine and are kept out of the insert list. With stored {A, B} and
            // reported {B, C}, A is deleted, C is inserted and B is left alone. Stored entries
            // carry object type -1, so a match happens only where equality ignores that field.
            List<QuarantinedObject> newQuarantine = this.newQuarantine.stream()
                    .filter(newQuarantinedObject -> !oldQuarantine.remove(newQuarantinedObject))
                    .collect(Collectors.toList());

            // Deletes run before inserts, within the updater's call.
            deleteQuarantinedEntries(oldQuarantine);
            insertQuarantinedEntries(newQuarantine);
        } else {
            deleteAllQuarantinedEntries();
        }
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.singleton(QUARANTINE_TABLE_OID);
    }

    private Set<QuarantinedObject> getHostQuarantine(Long domainId) {
        final Set<QuarantinedObject> quarantine = new HashSet<>();
        // Loaded entries use type -1 and only the infection name and file path.
        dbOperations.query(
                "SELECT infection_name, file_path, object_id FROM quarantine WHERE domain_id=?",
                (RowCallbackHandler) rs -> quarantine.add(new QuarantinedObject(-1, rs.getString(1), rs.getString(2))),
                new Object[]{domainId}
        );
        return quarantine;
    }

    private void deleteQuarantinedEntries(Set<QuarantinedObject> entries) {
        if (!entries.isEmpty()) {
            // One batched delete per vanished entry, keyed by device id, infection name and file
            // path.
            dbOperations.batchUpdate("DELETE FROM quarantine WHERE domain_id=? AND infection_name=? AND file_path=?",
                    entries.stream()
                            .map(entry -> new Object[]{computerId, entry.getInfectionName(), entry.getFilePath()})
                            .collect(Collectors.toList())
            );
        }
    }

    private void insertQuarantinedEntries(List<QuarantinedObject> entries) {
        if (!entries.isEmpty()) {
            String sql = "INSERT INTO quarantine (domain_id, object_type, infection_name, file_path, spyware_type, object_id, reboot_pending) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";
            // The insert batch goes through the base class's doIgnoringDeletedComputer wrapper.
            doIgnoringDeletedComputer(() -> dbOperations.batchUpdate(
                    sql,
                    entries.stream().map(entry -> new Object[]{
                            computerId,
                            entry.getObjectType(),
                            entry.getInfectionName(),
                            entry.getFilePath(),
                            entry.getSpywareType(),
                            entry.getObjectId(),
                            entry.isRebootPending()})
                            .collect(Collectors.toList())
            ));
        }
    }

    private void deleteAllQuarantinedEntries() {
        dbOperations.update("DELETE FROM quarantine WHERE domain_id = ?", new Object[]{computerId});
    }
}
