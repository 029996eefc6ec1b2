/*
 * Collects per-host rows for a status report from a stream of (host, OID, value) records and
 * serves them as TableData. processRow stores host naming values (WINS, DNS, IP) from every record
 * in a shared host map. All other records go to the subclass's processTableRow, which builds Row
 * objects and adds them. Rows are inner instances that read their display name from that host map
 * only when asked, so naming values arriving after a row was created still show.
 * noMoreDataAvailable sorts the rows by the chosen column once input ends.
 */
package com.telteno.fspmwr.reports.status;

import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.fspms.api.domain.Host;
import com.telteno.fspms.api.mib.ComponentOid;
import com.telteno.fspmwr.WebReportingContext;
import com.telteno.fspmwr.reports.TableData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HostValuesTable<Row extends HostValuesTable.HostValues> implements TableData, Comparator<Row> {

    private final int columnCount;
    private final int sortColumn;
    private final Comparator<String> fieldComparator;
    private final List<Row> rows = new ArrayList<Row>();
    private final Map<Long, Host> hosts = new HashMap<Long, Host>();
    /**
     * Maps the numeric ids of the three host naming OIDs to their OID codes. Its keys also decide
     * which records never reach processTableRow.
     */
    protected final Map<Integer, String> hostNameOids =
            WebReportingContext.getOidDictionary().getIdToOidMap(Arrays.asList(
                    ComponentOid.FSMA_WINS.getFullCode(),
                    ComponentOid.FSMA_DNS.getFullCode(),
                    ComponentOid.FSMA_IP.getFullCode()));

    /**
     * sortColumn is one-based and signed: positive sorts ascending and negative sorts descending,
     * both ignoring case. Example: -2 sorts descending on column index 1. Zero, or a magnitude
     * above columnCount, throws IndexOutOfBoundsException.
     */
    public HostValuesTable(final int columnCount, final int sortColumn) {
        if (Math.abs(sortColumn) < 1 || Math.abs(sortColumn) > columnCount) {
            throw new IndexOutOfBoundsException("Sort column index is invalid: " + sortColumn);
        }

        if (sortColumn > 0) {
            fieldComparator = String.CASE_INSENSITIVE_ORDER;
        } else {
            fieldComparator = Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER);
        }

        this.sortColumn = Math.abs(sortColumn) - 1;
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public String getValue(final int row, final int column) {
        return getRow(row).getColumn(column);
    }

    protected Row getRow(final int rowIndex) {
        return rows.get(rowIndex);
    }

    /**
     * Needs at least one row: on an empty table the list lookup at index -1 throws.
     */
    protected Row getLastRow() {
        return getRow(getRowCount() - 1);
    }

    protected long getLastHostId() {
        return getLastRow().getHostId();
    }

    public boolean isSummaryRow(final int row) {
        return false;
    }

    public void addRow(final Row row) {
        rows.add(row);
    }

    /**
     * Must be called after the last addRow, because rows added later stay unsorted.
     */
    public void noMoreDataAvailable() {
        Collections.sort(rows, this);
    }

    /**
     * A host's first record creates its Host entry from the identity and name, and later records
     * only add naming status values.
     */
    protected void addHostNameInfoIfAvailable(final long hostId, final String hostName, final String hostIdentity, final int oidId, final String value) {

        Host host = hosts.get(LongUtils.asLong(hostId));
        if (host == null) {
            host = new Host(hostIdentity);
            host.setName(hostName);
            hosts.put(LongUtils.asLong(hostId), host);
        }

        final String hostNameOid = hostNameOids.get(IntegerUtils.asInteger(oidId));
        if (hostNameOid != null) {
            host.setStatusInfo(hostNameOid, value);
        }
    }

    protected boolean isHostNameOid(final int oidId) {
        return hostNameOids.containsKey(IntegerUtils.asInteger(oidId));
    }

    /**
     * Returns null for a host that had no record processed.
     */
    private String getHostName(final long hostId) {
        final Host host = hosts.get(LongUtils.asLong(hostId));
        return host != null ? host.toString() : null;
    }

    /**
     * Null cells sort as empty strings.
     */
    public int compare(final Row row1, final Row row2) {
        return fieldComparator.compare(StringUtils.normalizeNullToEmpty(row1.getColumn(sortColumn)), StringUtils.normalizeNullToEmpty(row2.getColumn(sortColumn)));
    }

    /**
     * Supplies the query's :oid_ids list: the naming OIDs plus the subclass's own OIDs.
     */
    public Collection<Integer> getOidIds() {
        return FCollections.joinAsList(hostNameOids.keySet(), getTableSpecificOidIds());
    }

    public void processRow(final long hostId, final String hostName, final String hostIdentity, final int oidId, final String value, final String findHostUrl) {
        addHostNameInfoIfAvailable(hostId, hostName, hostIdentity, oidId, value);

        if (!isHostNameOid(oidId)) {
            processTableRow(hostId, hostName, hostIdentity, oidId, value, findHostUrl);
        }
    }

    public abstract Collection<Integer> getTableSpecificOidIds();

    public abstract void processTableRow(final long hostId, final String hostName, final String hostIdentity, final int oidId, final String value, final String findHostUrl);


    public interface HostValues {
        long getHostId();

        String getColumn(int column);
    }


    public abstract class AbstractHostValues implements HostValues {

        private final long hostId;
        private final String findHostUrl;

        protected AbstractHostValues(final long hostId, final String findHostUrl) {
            this.hostId = hostId;
            this.findHostUrl = findHostUrl;
        }

        public long getHostId() {
            return hostId;
        }

        /**
         * Column 0 is the host name and the subclass's find-host column is the link. Any other
         * index yields null unless a subclass overrides this method.
         */
        public String getColumn(final int columnIndex) {
            if (columnIndex == 0) {
                return HostValuesTable.this.getHostName(hostId);
            }
            if (columnIndex == findHostColumnIndex()) {
                return findHostUrl;
            } else {
                return null;
            }
        }

        protected abstract int findHostColumnIndex();
    }
}
