package com.telteno.fspms.webreporting.reports.status;

import com.telteno.common.lang.StringUtils;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.webreporting.reports.TableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one Row per host and sorts rows by one column with a case insensitive string order; the
 * table is also its own row comparator.
 */
public abstract
    class  HostValuesTable<Row extends HostValuesTable.HostValues>
 implements TableData, Comparator<Row> {

    public interface HostValues {
        long getHostId();

        /** Returns rendered contents of given column */
        String getColumn(int columnIndex);
    } // public interface HostValues

    public abstract class AbstractHostValues implements HostValues {

        private final long hostId;
        private final String findHostUrl;

        protected AbstractHostValues(long hostId, String findHostUrl) {
            this.hostId = hostId;
            this.findHostUrl = findHostUrl;
        }

        public long getHostId() {
            return hostId;
        }

        public String getColumn(int columnIndex) {
            if (columnIndex == 0) {
                return getHostName(hostId);
            }
            // Column 0 takes precedence, so a subclass giving 0 as the find host column index
            // would never receive the link.
            if (columnIndex == findHostColumnIndex()) {
                return findHostUrl;
            }
            // Columns not handled here return null; subclasses override getColumn to supply them.
            return null;
        }

        abstract protected int findHostColumnIndex();
    } // public abstract class AbstractHostValues implements HostValues

    // ============= Table =======================================

    private final int columnCount;
    private final int sortColumn;
    private final Comparator<String> fieldComparator;
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * Host objects kept by host id so that column 0 can render the name at sort time.
     */
    private final Map<Long, Host> hosts =
        new HashMap<Long, Host>();

    public HostValuesTable(int columnCount, int sortColumn) {
        // The sort column is one-based and signed: with 3 columns, 1..3 and -1..-3 are accepted, 0
        // and 4 throw.
        if (Math.abs(sortColumn) < 1
            || Math.abs(sortColumn) > columnCount) {
            throw new IndexOutOfBoundsException(
                "Sort column index is invalid: " + sortColumn);
        }

        if (sortColumn > 0) {
            fieldComparator = String.CASE_INSENSITIVE_ORDER;
        } else {
            fieldComparator =
                Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER);
        }
        // Stored zero-based, e.g. -2 becomes index 1 with reverse order.
        this.sortColumn = Math.abs(sortColumn) - 1;
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getValue(int row, int column) {
        return getRow(row).getColumn(column);
    }

    protected Row getRow(int rowIndex) {
        return rows.get(rowIndex);
    }

    protected Row getLastRow() {
        // Throws when the table is empty; callers must check getRowCount first.
        return getRow(getRowCount() - 1);
    }

    protected long getLastHostId() {
        return getLastRow().getHostId();
    }

    public boolean isSummaryRow(int row) {
        return false;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public void noMoreDataAvailable() {
        // Sorting is stable, so rows whose sort column is equal keep the order in which they were
        // added.
        Collections.sort(rows, this);
    }

    /**
      * Records the host name so that the table can be sorted by it,
      * which means that the host name must be inside the table and not
      * just fetched when enumerating over it.
      * @param hostId Domain ID of a host
      * @param hostName Host's name. May be null.
      * @param displayName Host's display_name. May be null.
      * @param hostIdentity Host's host_identity. May be null.
      */
    protected void addHostNameInfoIfAvailable(long hostId, String hostName,
                                              String displayName,
                                              String hostIdentity) {
        Host host = hosts.get(hostId);
        if (host == null) {
            // A host is created once per id with its first identity and name; later calls only
            // update the display name, which may become null.
            host = Host.host().identity(hostIdentity).build();
            host.setName(hostName);
            hosts.put(hostId, host);
        }
        host.setDisplayName(displayName);
    }

    private String getHostName(long hostId) {
        final Host host = hosts.get(hostId);
        return host != null ? host.toString() : null;
    }

    // ============= Sorting =======================================

    public int compare(Row row1, Row row2) {
        // Null column values sort as "", so they come first in ascending order.
        return fieldComparator.compare(
            StringUtils.normalizeNullToEmpty(row1.getColumn(sortColumn)),
            StringUtils.normalizeNullToEmpty(row2.getColumn(sortColumn)));
    }

    /** Is called before the request.
      * @return OidIds, which defines the OID Ids to be queried.
      */
    public Collection<Integer> getOidIds() {
        return getTableSpecificOidIds();
    }

    public void processRow(long hostId, String hostName, String hostIdentity,
                           String displayName, int oidId, String value,
                           String findHostUrl) {
        addHostNameInfoIfAvailable(hostId, hostName, displayName, hostIdentity);
        // Host name data is recorded before the subclass handles the row, so getColumn(0) already
        // works for that row.
        processTableRow(hostId, hostName, hostIdentity, oidId, value, findHostUrl);
    }

    /** Is called before the request.
      * @return OidIds, which defines the OID Ids to be queried.
      */
    abstract public Collection<Integer> getTableSpecificOidIds();
    abstract public void processTableRow(long hostId, String hostName,
                                         String hostIdentity, int oidId,
                                         String value, String findHostUrl);
}
