/*
 * Defines each column a property report can show, and maps it to row keys and to a
 * PropertyColumnType that formats and orders its values. A row is a map that PropertyTable fills
 * with status values keyed by OID plus a few host fields. getValue reads a raw string from that
 * map, and getFormattedValue passes it through the type. getOidKeysIfAny tells PropertyPlugin
 * which OIDs its query must fetch. Several constants override getValue to derive a value from
 * other keys or other columns.
 */
package com.telteno.fspmwr.reports.property;

import com.telteno.common.lang.FNumberFormatException;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.ResourceUtils;
import com.telteno.fspm.platform.Platform;
import com.telteno.fspm.platform.PlatformArchitecture;
import com.telteno.fspm.platform.PlatformType;
import com.telteno.fspms.api.domain.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum PropertyColumn {

    /**
     * The overriding getValue does not read these keys directly; they make getOidKeysIfAny request
     * these OIDs so they reach the row passed to setStatusInfo.
     */
    HostName(PropertyColumnType.TEXT_STRING,
            "1.3.6.1.4.1.2213.11.2.90.6",
            "1.3.6.1.4.1.2213.11.2.90.7",
            "1.3.6.1.4.1.2213.11.2.90.8",
            "1.3.6.1.4.1.2213.11.2.90.9") {

        @Override
        public String getValue(Map<String, String> row) {
            Host host = new Host(row.get("hostIdentity"));
            host.setName(row.get("hostName"));
            host.setStatusInfo(row);
            return host.toString();
        }
    },
    /**
     * The keys make the query fetch every OID that the overriding getValue reads.
     */
    HostOs(PropertyColumnType.TEXT_STRING,
            "1.3.6.1.4.1.2213.11.2.90.4",
            "1.3.6.1.4.1.2213.11.2.90.5",
            "1.3.6.1.4.1.2213.11.2.90.20",
            "1.3.6.1.4.1.2213.11.2.90.30") {

        @Override
        public String getValue(Map<String, String> row) {
            try {
                int platform = IntegerUtils.parseInt(row.get("1.3.6.1.4.1.2213.11.2.90.4"));
                String version = row.get("1.3.6.1.4.1.2213.11.2.90.5");
                String type = row.get("1.3.6.1.4.1.2213.11.2.90.20");
                String architecture = row.get("1.3.6.1.4.1.2213.11.2.90.30");
                return Platform.getPlatform(
                        platform,
                        version,
                        PlatformType.getPlatformTypeById(type),
                        PlatformArchitecture.getPlatformArchitectureById(architecture)
                ).toString();

            } catch (FNumberFormatException ex) {
                // An unparsable platform number gives null, and getFormattedValue passes null
                // through unchanged.
                return null;
            }
        }
    },
    HostWins(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.6"),
    HostDns(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.7"),
    HostIp(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.8"),
    HostUid(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.11.2.90.9"),
    VirusDefinitionsVersion(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.125"),
    VirusDefinitionsUpdate(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.12.2.120"),
    PolicyUpdate(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.11.2.14.7"),
    /**
     * The key is a domain_tree field that PropertyTable copies into the row, so this column adds
     * no OID to the query.
     */
    LatestConnectionToServer(PropertyColumnType.DATE, "last_connection_time") {

        @Override
        public String getValue(Map<String, String> row) {
            try {
                // check that value is correct ...
                long time = LongUtils.parseLong(row.get("last_connection_time"));
                if (time < 0)
                    time = 0;

                // Negative values become 0, and the division by 1000 matches the DATE type, which
                // multiplies by 1000 again. For example, 1234567 becomes "1234".
                return Long.toString(time / 1000);

            } catch (FNumberFormatException ex) {
                return null;
            }
        }
    },
    /**
     * The keys are the union of the OID keys of the two source columns, so choosing only this
     * column still fetches the OID that getValue needs. Both source constants are declared above
     * this one, so they already exist when this constructor runs.
     */
    VirusDefinitionsUpdateDelta(PropertyColumnType.DELTA, VirusDefinitionsUpdate.getOidKeysIfAny(), LatestConnectionToServer.getOidKeysIfAny()) {

        @Override
        public String getValue(Map<String, String> row) {
            try {
                // Both operands come from the other columns' getValue, so the connection time is
                // already divided. If either parse throws FNumberFormatException, the column is
                // null.
                long delta = LongUtils.parseLong(LatestConnectionToServer.getValue(row)) -
                        LongUtils.parseLong(VirusDefinitionsUpdate.getValue(row));

                // A definitions update newer than the last connection is clamped. For example,
                // 1000 - 4600 gives 0, while 90000 - 0 stays 90000.
                if (delta < 0)
                    delta = 0;

                return Long.toString(delta);

            } catch (FNumberFormatException ex) {
                return null;
            }
        }
    },
    RealTimeScanning(PropertyColumnType.BOOLEAN, "1.3.6.1.4.1.2213.12.2.111.10"),
    ScheduledTasksName(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.160.10.1.20"),
    ScheduledTasksExecTime(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.12.2.160.10.1.1000"),
    ScheduledTasksExitCode(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.160.10.1.1010"),
    LastInfectionTime(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.12.2.115.200.200"),
    LastInfectionName(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.115.200.210"),
    LastInfectedObject(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.115.200.220"),
    LastInfectionAction(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.12.2.115.200.230") {

        @Override
        public String getValue(Map<String, String> row) {
            String value = super.getValue(row);
            if (StringUtils.isNullOrEmpty(value))
                return null;

            // Non-numeric text becomes -1 and maps to the unknown action. Only codes 0, 2, 4 and 6
            // have their own strings.
            int action = IntegerUtils.parseIntIfValid(value, -1);
            switch (action) {
                case 0:
                    return ResourceUtils.getResourceString("action.none");
                case 2:
                    return ResourceUtils.getResourceString("action.disinfected");
                case 4:
                    return ResourceUtils.getResourceString("action.deleted");
                case 6:
                    return ResourceUtils.getResourceString("action.renamed");
                default:
                    return ResourceUtils.getResourceString("action.unknown");
            }
        }

    },
    LatestAttackDate(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.25.2.30.10.10") {

        @Override
        public String getValue(Map<String, String> row) {
            String value = super.getValue(row);
            // A stored "0" counts as no date, so it is not shown and it does not count as attack
            // data.
            if (StringUtils.isNullOrEmpty(value) || value.compareTo("0") == 0)
                return null;
            else
                return value;
        }
    },
    LatestAttackName(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.25.2.30.10.20"),
    LatestAttackSource(PropertyColumnType.TEXT_STRING, "1.3.6.1.4.1.2213.25.2.30.10.30"),
    RecentAttacksCount(PropertyColumnType.LONG, "1.3.6.1.4.1.2213.25.2.30.20.10"),
    AttackStatisticsResetTime(PropertyColumnType.DATE, "1.3.6.1.4.1.2213.25.2.30.20.20"),


    FindHostLink(PropertyColumnType.TEXT_STRING, "findHostLink");

    /**
     * Parses comma-separated constant names and trims each one, so "HostIp, HostOs" gives [HostIp,
     * HostOs]. Order and duplicates are kept, and null or empty input gives an empty list.
     */
    public static List<PropertyColumn> getColumnsByNames(String columnsAsString) {
        List<PropertyColumn> columns = new ArrayList<PropertyColumn>();
        if (!StringUtils.isNullOrEmpty(columnsAsString)) {
            String[] columnNames = columnsAsString.split(",");
            for (String columnName : columnNames) {
                columns.add(getColumnByName(columnName.trim()));
            }
        }
        return columns;
    }

    /**
     * The match is exact and case-sensitive. An unknown or empty name throws, which stops the
     * report.
     */
    private static PropertyColumn getColumnByName(String columnName) {
        for (PropertyColumn column : PropertyColumn.values()) {
            if (column.name().equals(columnName)) {
                return column;
            }
        }

        throw new IllegalArgumentException("Unknown column name specified: " + columnName);
    }

    private final Set<String> keys;
    private final PropertyColumnType type;

    PropertyColumn(PropertyColumnType type, String... keys) {
        this(type, FCollections.asSet(keys));
    }

    PropertyColumn(PropertyColumnType type, Set<String>... keys) {
        this.type = type;
        this.keys = FCollections.joinAsSet(keys);
    }

    public String getName() {
        return ResourceUtils.getResourceString(name());
    }

    /**
     * Chooses numeric rather than case-insensitive text ordering in RowComparator.
     */
    public boolean isNumeric() {
        return (type == PropertyColumnType.LONG || type == PropertyColumnType.DATE || type == PropertyColumnType.DELTA);
    }

    /**
     * Returns the value under the first key that is present, even if that value is null. Returns
     * null when no key matches.
     */
    public String getValue(Map<String, String> row) {
        for (String key : keys) {
            if (row.containsKey(key))
                return row.get(key);
        }

        return null;
    }

    public String getFormattedValue(Map<String, String> row) {
        return type.getVisualRepresentation(getValue(row));
    }

    /**
     * Keeps only keys with the OID prefix, so host fields such as findHostLink are never sent to
     * the query. Returns a new set on each call.
     */
    public Set<String> getOidKeysIfAny() {
        Set<String> oids = new HashSet<String>();

        for (String key : keys) {
            if (key.startsWith("1.3.6.1.4.1.2213."))
                oids.add(key);
        }

        return oids;
    }

}
