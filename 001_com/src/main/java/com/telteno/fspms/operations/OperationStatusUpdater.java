/*
 * Turns the acknowledgement table in a device status report into ACKED rows in
 * computer_operations. doUpdateStatus stores the device id and collects operation-id-to-result
 * pairs in instance fields. applyChanges then writes them in one batch, so it must run after
 * doUpdateStatus for the same device. saveOperationResult writes a single row directly and uses
 * none of that state.
 */
package com.telteno.fspms.operations;

import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.fspms.api.operations.OperationStatus;
import com.telteno.fspms.db.DbOperations;
import com.telteno.fspms.status.AbstractDbStatusUpdater;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationStatusUpdater extends AbstractDbStatusUpdater {

    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Placeholder order is status, result, computer id, operation id, and both callers below pass
     * their values in exactly that order.
     */
    private static final String UPDATE_COMPUTER_OPERATIONS_WITH_RESULT =
            "UPDATE computer_operations SET status = ?, operation_result = ? " +
                    "WHERE computer_id = ? AND operation_id = ?";
    private Long computerId;

    private boolean ackTableReceived;
    private Map<Long, String> ackedIdsToResult = new HashMap<>();

    public OperationStatusUpdater(final DbOperations dbOperations) {
        super(dbOperations);
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        computerId = device.getId();
        final List<String[]> ackTable = getTableFromStatus(statusData, "1.3.6.1.4.1.2213.11.3.100.20");

        // A missing or empty table leaves the flag false, so applyChanges issues no update for
        // this report.
        ackTableReceived = ackTable != null && !ackTable.isEmpty();
        if (ackTableReceived) {
            ackTable.forEach(this::addOperationResult);
        }
    }

    @Override
    public void applyChanges() {
        if (ackTableReceived) {
            // Each map entry becomes one parameter array, so the batch holds one row update per
            // acknowledged operation.
            dbOperations.batchUpdate(UPDATE_COMPUTER_OPERATIONS_WITH_RESULT, ackedIdsToResult.entrySet()
                    .stream()
                    .map(entry -> new Object[]{OperationStatus.ACKED.getId(), entry.getValue(), computerId, entry.getKey()})
                    .collect(Collectors.toList()));
        }
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        // Must stay equal to the OID read in doUpdateStatus, otherwise the table requested is not
        // the one parsed.
        return Collections.singleton("1.3.6.1.4.1.2213.11.3.100.20");
    }

    public void saveOperationResult(long computerId, long operationId, String result) {
        dbOperations.update(UPDATE_COMPUTER_OPERATIONS_WITH_RESULT, OperationStatus.ACKED.getId(), result, computerId, operationId);
    }

    /**
     * Cell 0 holds the operation id and cell 1 the result. A row whose id does not parse is logged
     * and skipped while the other rows still go through. A row with fewer than two cells throws
     * ArrayIndexOutOfBoundsException, which is not caught here. A repeated operation id keeps the
     * last row's result.
     */
    private void addOperationResult(String... row) {
        try {
            final long operationId = getOperationId(row[0]);
            final String result = StringUtils.normalizeEmptyToNull(row[1]);

            ackedIdsToResult.put(operationId, result);
        } catch (InvalidOperationStatusException e) {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Wraps the library's FNumberFormatException in InvalidOperationStatusException, so
     * addOperationResult handles every bad id with one catch.
     */
    private long getOperationId(String operationIdStr) throws InvalidOperationStatusException{
        try {
            return LongUtils.parseLong(operationIdStr);
        } catch (FNumberFormatException e) {
            throw new InvalidOperationStatusException("Invalid operation id: " + operationIdStr);
        }
    }
}
