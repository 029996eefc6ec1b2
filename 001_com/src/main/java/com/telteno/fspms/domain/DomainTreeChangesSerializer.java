/*
 * Writes a change stream in place of a full tree. New and changed domains are written as in
 * DomainTreeSerializer but without status info. They are followed by deleted domain ids, then by
 * last-connection-time changes and the new host count. A row whose second column is "deleted"
 * switches to the deleted section; processingDeletedDomains ensures that the pending domain and
 * the null separator are written only once. All deleted rows must therefore come after every other
 * row.
 */
package com.telteno.fspms.domain;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DomainTreeChangesSerializer extends DomainTreeSerializer {
    private final Map<Long, Long> lastConnectionTimeChanges;
    private boolean processingDeletedDomains = false;

    DomainTreeChangesSerializer(OutputStream out, Map<Long, Long> lastConnectionTimeChanges) {
        super(out);

        this.lastConnectionTimeChanges = lastConnectionTimeChanges;
    }

    @Override
    public void processRow(final ResultSet resultSet) throws SQLException {
            // The node path is read by position as column 2, and the deleted-domain id as column
            // 1.
            final String nodePath = resultSet.getString(2);

        if ("deleted".equals(nodePath)) {
            finishProcessingNewAndChangedDomains();
            writeDeletedDomainId(resultSet);
        } else {
            super.processRow(resultSet);
        }
    }

    private void writeDeletedDomainId(final ResultSet resultSet) throws SQLException {
        try {
            final long domainId = resultSet.getLong(1);
            out.writeLong(domainId);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    @Override
    protected void processStatusInfo(final ResultSet resultSet) {
        // it is okay to ignore status info for changes
    }

    @Override
    void finish() {
        try {
            finishProcessingNewAndChangedDomains();

            // -1 ends the list of deleted ids, so it cannot be used as a domain id in that list.
            out.writeLong(-1);

            // Stream tail: (host id, time) pairs, then -1, then the new host count as an int.
            writeLastConnectionTimeChanges();
            writeNewHostCount();

            out.finish();
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    /**
     * Runs on the first deleted row or from finish, whichever comes first; when there are no
     * deleted rows, finish still writes the null separator.
     */
    private void finishProcessingNewAndChangedDomains() {
        try {
            if (!processingDeletedDomains) {
                // Null when no new or changed domain preceded, so only the separator is written.
                if (currentDomain != null) {
                    addCurrentDomain();
                }

                out.writeUnshared(null);
                processingDeletedDomains = true;
            }
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }

    private void writeLastConnectionTimeChanges() {
        try {
            for (final Map.Entry<Long, Long> entry : lastConnectionTimeChanges.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeLong(entry.getValue());
            }

            out.writeLong(-1);
        } catch (IOException e) {
            throw new CheckedExceptionWrapper(e);
        }
    }
}
